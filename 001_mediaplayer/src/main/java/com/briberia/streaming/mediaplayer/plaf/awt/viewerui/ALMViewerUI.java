/*
 * Wires an audio level meter view to the renderer's meter and overload-counter controls, and
 * configures them from viewer model properties. initialize runs the superclass setup and looks up
 * both controls on jmfRenderer by class name. It then adds a right-click listener that resets the
 * overload counters, and applies the properties through processParameters, but only when both a
 * model and a meter control exist. processParameters parses boolean flags, clamps the numeric
 * values into fixed ranges and passes scale-related properties on to checkAudioScaleParams.
 * createControlUI separately offers the RTP buffer control's component from the parent's controls.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.util.RtpMediaStreamReader;
import com.briberia.streaming.mediaplayer.core.viewermodel.AudioParam;
import com.briberia.streaming.mediaplayer.plaf.awt.util.ParamUtils;
import com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl;
import com.briberia.streaming.tools.media.controls.MTOverloadCounterControl;
import com.briberia.streaming.tools.media.renderer.video.AudioScale;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.media.renderer.VideoRenderer;

import org.apache.log4j.Logger;

/**
 * Audio level meter
 */
public class ALMViewerUI extends StreamingViewerUI implements AudioParam {

	private final static Logger log = Logger.getLogger(ALMViewerUI.class);
	private static final long serialVersionUID = -824982982674375462L;
	
	/**
	 * Null when the renderer exposes no overload counter; the click listener and the threshold
	 * properties both check for that before use.
	 */
	protected MTOverloadCounterControl _overloadCnterControl;
	/**
	 * processParameters is only called from initialize once this is non-null, because
	 * processParameters calls it without a check.
	 */
	protected MTAudioMeterRendererControl _audiometerControl;

	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StreamingViewerUI#initialize(com.briberia.streaming.mediaplayer.core.ViewerModel, javax.media.renderer.VideoRenderer)
	 */
	public void initialize(ViewerModel viewerModel, VideoRenderer videoRenderer) {
		super.initialize(viewerModel, videoRenderer);
		if (jmfRenderer != null) {
			Object obj;
			
			// Controls are looked up by fully qualified class name, and the instanceof test keeps
			// the field null if something of another type comes back.
			obj = jmfRenderer.getControl("com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl");
			if (obj!=null && (obj instanceof MTAudioMeterRendererControl)) {
				_audiometerControl = (MTAudioMeterRendererControl)obj;
			}

			obj = jmfRenderer.getControl("com.briberia.streaming.tools.media.controls.MTOverloadCounterControl");
			if (obj!=null && (obj instanceof MTOverloadCounterControl)) {
				_overloadCnterControl = (MTOverloadCounterControl)obj;
			}
		}
		
		if (this.visualComponent != null) {
			// The listener reads _overloadCnterControl when a click happens, not when it is
			// registered.
			this.visualComponent.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					if (_overloadCnterControl!=null) {
						// Only clicks that carry BUTTON3_MASK (the third mouse button) reset the
						// counters; other clicks do nothing.
						if ((evt.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {					
							_overloadCnterControl.reset();
						}
					}
				}
			});		
		}
		
		// we have been initialized with some valid parameters: apply them
		if (viewerModel!=null && _audiometerControl!=null) {
			processParameters(viewerModel);
		}
	}
	
	/**
	 * Returns the control component of the first RTP buffer control
	 * found among the parent's controls, or null if there is none.
	 */
	protected Component createControlUI() {
		// extract control component from player  
		log.debug("createControlUI");

		Object[] controls = parent.getControls();
		if (controls == null) {
			return null;
		}
		for (int i = 0; i < controls.length; i++) {
			Object control = controls[i];
			// The first RTP buffer control in array order is used, and any later ones are ignored.
			if (control instanceof RtpMediaStreamReader.RtpBufferControl) {
				RtpMediaStreamReader.RtpBufferControl bc = 
					(RtpMediaStreamReader.RtpBufferControl)control;
				log.debug("createControlUI - Control=" + control);
				return bc.bufferControl.getControlComponent();				
			}
		}		
		return null;
	}	

	public void processParameters(ViewerModel parent) {
		String tmp;
		
		// check for OverloadCounterEnabled param //
		if ((tmp=parent.getProperty("OverloadCounterEnabled"))!=null) {
			// Each property is applied only when it is present, so an absent key leaves that meter
			// setting as it is.
			_audiometerControl.setEnableOverloadCounter(ParamUtils.parseBoolean(tmp));
		}
		
		// check for PhasemeterEnabled param //
		if ((tmp=parent.getProperty("PhasemeterEnabled"))!=null) {
			_audiometerControl.setEnablePhaseMeter(ParamUtils.parseBoolean(tmp));			
		}
		
		// check for TicksEnabled param //
		if ((tmp=parent.getProperty("TicksEnabled"))!=null) {
			_audiometerControl.setEnableTicks(ParamUtils.parseBoolean(tmp));			
		}
		
		// check for LabelsEnabled param //
		if ((tmp=parent.getProperty("LabelsEnabled"))!=null) {
			_audiometerControl.setEnableLabels(ParamUtils.parseBoolean(tmp));			
		}
		
		// check for MeterSize param //
		if ((tmp=parent.getProperty("MeterSize"))!=null) {
			try {
				// Clamped to 1..10: "15" becomes 10 and "0" becomes 1. A non-numeric value is
				// logged and skipped, and the size is left unchanged.
				int size = Integer.parseInt(tmp);
				if (size<1) {
					size = 1;
				} else if (size>10) {
					size = 10;
				}
				_audiometerControl.setMeterSize(size);
			} catch (NumberFormatException e) {
				log.warn("processParameters - Param parsing error",e);
			}			
		}
		
		// check for MeterAlign param //
		if ((tmp=parent.getProperty("MeterAlign"))!=null) {
			// The match is case-insensitive, so "left" gives alignment 1, while any other text
			// such as "RIGHT" gives 0.
			if (tmp.equalsIgnoreCase("LEFT")) {
				_audiometerControl.setMeterAlignment(1);
			} else { // any other value uses the default alignment
				_audiometerControl.setMeterAlignment(0);
			}			
		}
		
		// check for OCThresholdLeft param //
		if (_overloadCnterControl!=null && (tmp=parent.getProperty("OCThresholdLeft"))!=null) {
			try {
				// The threshold is clamped to 0..99, so "-5" becomes 0 and "120" becomes 99.
				// Channel index 0 is used here and 1 for the right threshold below.
				int t = Integer.parseInt(tmp);
				if (t<0) {
					t = 0;
				} else if (t>99) {
					t = 99;
				}
				_overloadCnterControl.setThreshold(0, t);
			} catch (NumberFormatException e) {
				log.warn("processParameters - Param parsing error",e);
			}			
		}
		
		// check for OCThresholdRight param //
		if (_overloadCnterControl!=null && (tmp=parent.getProperty("OCThresholdRight"))!=null) {
			try {
				int t = Integer.parseInt(tmp);
				if (t<0) {
					t = 0;
				} else if (t>99) {
					t = 99;
				}
				_overloadCnterControl.setThreshold(1, t);
			} catch (NumberFormatException e) {
				log.warn("processParameters - Param parsing error",e);
			}			
		}
		
		// check parameters related to the audioscale
		checkAudioScaleParams(parent);
	}
	
	private void checkAudioScaleParams(ViewerModel parent) {
		// check parameters related to the audioscale
		if (_audiometerControl==null) {
			return;
		}
		String tmp;
		
		// check for AudioScaleName param
		if ((tmp=parent.getProperty("AudioScaleName"))!=null) {
			try {					
				// The first default scale whose name starts with the property value is chosen, so
				// a short prefix selects whichever matching scale comes first in the list. If
				// nothing matches, the current scale is kept.
				List lst = AudioScale.createDefaultScales();
				for (int i=0; i<lst.size(); i++) {
					AudioScale audioScale = (AudioScale)lst.get(i);
					if (audioScale.getName().startsWith(tmp)) {
						_audiometerControl.setAudioScale(audioScale);
						break;						
					}
				}
			} catch (Exception e) {
				log.warn("checkAudioScaleParams - Param parsing error",e);
			}			
		}
		
		// This is read after the optional setAudioScale, so the zone limits and colours below go
		// to the newly chosen scale.
		AudioScale currentAudioScale = _audiometerControl.getAudioScale();
			
		// check for MiddleZoneLimit param
		if ((tmp=parent.getProperty("MiddleZoneLimit"))!=null) {
			try {
				int t = Integer.parseInt(tmp);
				if (t<0) {
					t = 0;
				} else if (t>99) {
					t = 99;
				}
				// The value is written straight into the array returned by the scale. Index 0
				// holds the middle-zone limit and index 1 the top-zone limit, each clamped to
				// 0..99.
				int[] zl = currentAudioScale.getZoneLevelsInScaleUnit();
				zl[0] = t;
			} catch (NumberFormatException e) {
				log.warn("checkAudioScaleParams - Param parsing error",e);
			}			
		}
		
		// check for TopZoneLimit param
		if ((tmp=parent.getProperty("TopZoneLimit"))!=null) {
			try {
				int t = Integer.parseInt(tmp);
				if (t<0) {
					t = 0;
				} else if (t>99) {
					t = 99;
				}
				int[] zl = currentAudioScale.getZoneLevelsInScaleUnit();
				zl[1] = t;
			} catch (NumberFormatException e) {
				log.warn("checkAudioScaleParams - Param parsing error",e);
			}			
		}
		
		// check for LowerZoneColor param
		if ((tmp=parent.getProperty("LowerZoneColor"))!=null) {
			// Zone colours use index 0 for lower, 1 for middle and 2 for top, and each colour is
			// parsed by ParamUtils.parseColorCode.
			Color[] carr = currentAudioScale.getZoneColors();
			carr[0] = ParamUtils.parseColorCode(tmp);				
		}	
		
		// check for MiddleZoneColor param
		if ((tmp=parent.getProperty("MiddleZoneColor"))!=null) {
			Color[] carr = currentAudioScale.getZoneColors();
			carr[1] = ParamUtils.parseColorCode(tmp);				
		}	
		
		// check for TopZoneColor param
		if ((tmp=parent.getProperty("TopZoneColor"))!=null) {
			Color[] carr = currentAudioScale.getZoneColors();
			carr[2] = ParamUtils.parseColorCode(tmp);				
		}	
	}
}
