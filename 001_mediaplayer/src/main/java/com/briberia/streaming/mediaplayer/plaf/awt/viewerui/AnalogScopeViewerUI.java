/*
 * Configures an analog scope view, shown as either a waveform or a vector display, from viewer
 * model properties and supplies the matching control panel. initialize requires a renderer,
 * collects the master, waveform and vector controls and the remote-access control from the model
 * parent's controls, then applies the properties. processParameters may switch the display type
 * and re-collect the controls before it hands trace and graticule properties to the waveform
 * and/or vector handler. The display type it records also decides which panel createControlUI
 * builds. A static initializer reads the tool-tip fragment text once, when the class loads.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.control.AnalogScopeRAI;
import com.briberia.streaming.mediaplayer.plaf.awt.util.ParamUtils;
import com.briberia.streaming.tools.media.controls.MTAnalogScopeMasterControl;
import com.briberia.streaming.tools.media.controls.MTAnalogScopeVectorScopeControl;
import com.briberia.streaming.tools.media.controls.MTAnalogScopeWaveformControl;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URL;

import javax.media.renderer.VideoRenderer;

import org.apache.log4j.Logger;

public class AnalogScopeViewerUI extends StreamingViewerUI {
	
	private static final long serialVersionUID = 8014237278165862677L;
	
	private final static Logger log = Logger.getLogger(AnalogScopeViewerUI.class);
	private static final String PATH_TOOL_TIP_AD_TXT = "com/briberia/streaming/mediaplayer/plaf/awt/viewerui/resources/AnalogScopeToolTipFragment.txt";
	/**
	 * Set to "" when the resource is missing, and left null if loading throws.
	 */
	private static String TOOL_TIP_AD_TXT;
	
	
	/**
	 * 1 means waveform and 2 means vector. It is read from the master control in processParameters
	 * and decides the panel in createControlUI.
	 */
	private int displayType;

	private MTAnalogScopeMasterControl _ScopeControl;
	private MTAnalogScopeWaveformControl _WaveformControl;
	private MTAnalogScopeVectorScopeControl _VectorControl;
	/**
	 * updateControlReferences does not clear this, so a value found earlier is kept if a later
	 * scan finds none.
	 */
	private AnalogScopeRAI _ScopeRAI;
	
	protected static final String PARAM_SCOPE_DISPLAY_TYPE = "DisplayType";

	protected static final String PARAM_SCOPE_INFO_ENABLED = "ScopeInfoEnabled";
	protected static final String PARAM_SCOPE_INFO_COORD = "ScopeInfoCoord";
	protected static final String PARAM_SCOPE_INFO_FONT_NAME = "ScopeInfoFontName";
	protected static final String PARAM_SCOPE_INFO_FONT_SIZE = "ScopeInfoFontSize";
	protected static final String PARAM_SCOPE_INFO_FONT_STYLE = "ScopeInfoFontStyle";
	protected static final String PARAM_SCOPE_INFO_FONT_COLOR = "ScopeInfoFontColor";

	protected static final String PARAM_TRACE_COLOR = "TraceColor";
	protected static final String PARAM_GRATICULE_COLOR = "GraticuleColor";
	protected static final String PARAM_TRACE_INTENSITY = "TraceIntensity";
	protected static final String PARAM_GRATICULE_INTENSITY = "GraticuleIntensity";

	protected static final String PARAM_SCOPE_BACKGROUND = "Background";
	
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.core.ViewerUI#initialize(
	 * com.briberia.streaming.mediaplayer.core.ViewerModel, javax.media.renderer.VideoRenderer)
	 */
	public void initialize(ViewerModel viewerModel, VideoRenderer videoRenderer) {
		super.initialize(viewerModel, videoRenderer);
		
		if (jmfRenderer == null) {
			// Thrown after super.initialize has already run; it is an Error rather than a checked
			// exception.
			throw new InternalError("Analog Scope should have been initialized with a VideoRenderer");
		}
		
		// The master, waveform and vector controls and the remote interface are all captured
		// before the parameters are applied.
		updateControlReferences();
		
		// we have been initialized with some valid parameters: apply them
		if (viewerModel!=null && _ScopeControl!=null) {
			processParameters(viewerModel);
		}
	}

	private void updateControlReferences() {
		Object[] ctrls = this.getViewerModelParent().getControls();
		
		// The three view controls are cleared before each scan. When a type appears more than
		// once, the last instance in the array wins.
		_ScopeControl = null;
		_WaveformControl = null;
		_VectorControl = null;
		
		if (ctrls != null) {
			for (int i=0; i<ctrls.length; i++) {
				if (ctrls[i] instanceof MTAnalogScopeMasterControl) {
					_ScopeControl = (MTAnalogScopeMasterControl)ctrls[i];
				} else if (ctrls[i] instanceof MTAnalogScopeWaveformControl) {
					_WaveformControl = (MTAnalogScopeWaveformControl)ctrls[i];
				} else if (ctrls[i] instanceof MTAnalogScopeVectorScopeControl) {
					_VectorControl = (MTAnalogScopeVectorScopeControl)ctrls[i];
				} else if (ctrls[i] instanceof AnalogScopeRAI) {
					_ScopeRAI = (AnalogScopeRAI)ctrls[i];
				}
			}
		}
	}
	
	private void processParameters(ViewerModel parent) {
		String tmp;

		// Starting from the control's current display means createControlUI still matches the
		// display when no DisplayType property is given.
		displayType = _ScopeControl.getScopeDisplay();
		
		if ((tmp = parent.getProperty(PARAM_SCOPE_DISPLAY_TYPE)) != null) {
			// The match is exact and case-sensitive, so only "Waveform" selects 1 and any other
			// value, including "waveform", selects 2. The references are re-collected after each
			// switch so they reflect the controls present afterwards.
			if ( tmp.equals("Waveform")) {
				displayType = 1;
				_ScopeControl.setScopeDisplay(displayType);
				updateControlReferences();
			} else  { // ....Vector is the default
				displayType = 2;
				_ScopeControl.setScopeDisplay(displayType);
				updateControlReferences();
			}
		}
		
		if ((tmp = parent.getProperty("ControlURL")) != null) {
			if (_ScopeRAI != null) {
				URI uri = null;
				
				try {
					// A malformed URI is ignored, which leaves uri null and skips the remote
					// setup.
					uri = new URI(tmp);
				} catch(Exception e) {}
	
				if(uri != null && uri.getScheme() != null) {
					if(uri.getScheme().equalsIgnoreCase("iControl")) {
						String path = uri.getPath();
	
						if(path.startsWith("/")) {
							path = path.substring(1);
						}
						
						String _host = uri.getHost();
						String _path = path;
						
						try {
							_ScopeRAI.initialize(_host, _path);
						} catch(ConnectException ce) {
							log.info("[processParameters] Error initializing AnalogScopeRAA, connection refused");
						} catch(IOException ioe) {
							log.error("[processParameters] Error initializing AnalogScopeRAA", ioe);
						}
					}
				}
			}
		}
		
		if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_ENABLED)) != null) {
			_ScopeControl.setEnableScopeInfo(ParamUtils.parseBoolean(tmp));
		}
		
		// -------- Scope Info coordinates ----------
		if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_COORD)) != null) {
			int x = 0;
			int y = 0;
			// The value is split at the first comma, so "10,20" gives x=10 and y=20. Input without
			// a comma, or with spaces that parseInt rejects, leaves the coordinates unchanged.
			int idx = tmp.indexOf(',');
			
			if (idx != -1) {
				try {
					x = Integer.parseInt(tmp.substring(0,idx));
					y = Integer.parseInt(tmp.substring(idx+1));
					
					_ScopeControl.setScopeInfoCoord(x, y);
				} catch (NumberFormatException e) {}
			}
		}
		
		// -------- Scope Info font name ----------
		if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_FONT_NAME)) != null) {
			
			// Size and style are read only when a font name is given. They default to 9 and bold,
			// and a style value other than NORMAL or ITALIC keeps bold.
			int fontSize  = 9;                                  
			int fontStyle = Font.BOLD;
			String fontName = tmp;
			
			// get font size parameter
			if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_FONT_SIZE)) != null) {
				try {
					fontSize = Integer.parseInt(tmp);
				} catch (NumberFormatException e) {}
			}

			// get font style param
			if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_FONT_STYLE)) != null) {
				if (tmp.equalsIgnoreCase("NORMAL")) {				            
					fontStyle = Font.PLAIN;
				} else if (tmp.equalsIgnoreCase("ITALIC")) {
					fontStyle = Font.ITALIC;
				}
			}
			
			try {
				// Any exception from building or applying the font is swallowed, so the previous
				// font stays.
				Font fnt = new Font(fontName, fontStyle, fontSize);
				_ScopeControl.setScopeInfoFont(fnt);
			} catch (Exception e) {}			
		}

		// -------- Scope Info color ----------
		if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_FONT_COLOR)) != null) {
			_ScopeControl.setScopeInfoColor(ParamUtils.parseColorCode(tmp));
		}
		
		// -------- Scope Display Background color ----------
		if ((tmp = parent .getProperty(PARAM_SCOPE_BACKGROUND)) != null) {
			_ScopeControl.setScopeBackground(ParamUtils.parseColorCode(tmp));
		}
			
		// These run after any refresh above, so they see the controls of the selected display
		// type.
		if (_WaveformControl != null) {
			processWaveformParameters(parent);
		}
		if (_VectorControl != null) {
			processVectorParameters(parent);
		}
	}
	
	private void processWaveformParameters(ViewerModel parent) {
		String tmp;

		// -------- Trace color ----------
		if ((tmp = parent.getProperty(PARAM_TRACE_COLOR)) != null) {
			_WaveformControl.setTraceColor(ParamUtils.parseColorCode(tmp));
		}
		
		// -------- Trace intensity ----------
		if ((tmp = parent.getProperty(PARAM_TRACE_INTENSITY)) != null) {
			// Percent becomes a 0..1 intensity: "50" gives 0.5, "150" gives 1.0 and "-3" gives
			// 0.0. A non-numeric value keeps 1.0, which is still applied.
			float f = 1.0F;
			try {
				int i = Integer.parseInt(tmp);
				if (i<0) {
					f = 0.0F;
				} else if (i>100) {
					f = 1.0F;
				} else {
					f = i / 100.0F;
				}
			} catch (NumberFormatException e) {}
			_WaveformControl.setTraceIntensity(f);
		}
		
		// -------- Graticule color ----------
		if ((tmp = parent.getProperty(PARAM_GRATICULE_COLOR)) != null) {
			_WaveformControl.setGraticuleColor(ParamUtils.parseColorCode(tmp));
		}
		
		// -------- Graticule intensity ----------
		if ((tmp = parent.getProperty(PARAM_GRATICULE_INTENSITY)) != null) {
			float f = 1.0F;
			try {
				int i = Integer.parseInt(tmp);
				if (i<0) {
					f = 0.0F;
				} else if (i>100) {
					f = 1.0F;
				} else {
					f = i / 100.0F;
				}
			} catch (NumberFormatException e) {}
			_WaveformControl.setGraticuleIntensity(f);
		}
	}
	
	private void processVectorParameters(ViewerModel parent) {
		String tmp;

		// -------- Trace color ----------
		if ((tmp = parent.getProperty(PARAM_TRACE_COLOR)) != null) {
			// The same property keys as the waveform handler are used, so when both controls exist
			// they get identical trace and graticule settings.
			_VectorControl.setTraceColor(ParamUtils.parseColorCode(tmp));
		}
		
		// -------- Trace intensity ----------
		if ((tmp = parent.getProperty(PARAM_TRACE_INTENSITY)) != null) {
			float f = 1.0F;
			try {
				int i = Integer.parseInt(tmp);
				if (i<0) {
					f = 0.0F;
				} else if (i>100) {
					f = 1.0F;
				} else {
					f = i / 100.0F;
				}
			} catch (NumberFormatException e) {}
			_VectorControl.setTraceIntensity(f);
		}
		
		// -------- Graticule color ----------
		if ((tmp = parent.getProperty(PARAM_GRATICULE_COLOR)) != null) {
			_VectorControl.setGraticuleColor(ParamUtils.parseColorCode(tmp));
		}
		
		// -------- Graticule intensity ----------
		if ((tmp = parent.getProperty(PARAM_GRATICULE_INTENSITY)) != null) {
			float f = 1.0F;
			try {
				int i = Integer.parseInt(tmp);
				if (i<0) {
					f = 0.0F;
				} else if (i>100) {
					f = 1.0F;
				} else {
					f = i / 100.0F;
				}
			} catch (NumberFormatException e) {}
			_VectorControl.setGraticuleIntensity(f);
		}
	}

	/**
	 * Creates the control panel matching the current display type
	 * (1 = waveform, 2 = vector scope), or null for any other type.
	 */
	protected Component createControlUI() {		
		Component controlUI = null;
		
		// Any display type other than 1 or 2 leaves controlUI null.
		switch(displayType) {
		case 1:
			AnalogWaveformControlUI cui = new AnalogWaveformControlUI();
			cui.setTarget(this);
			controlUI = cui;
			break;
			
		case 2:
			AnalogVectorScopeControlUI cui2 = new AnalogVectorScopeControlUI();
			cui2.setTarget(this);
			controlUI = cui2;
			break;
		}
		
		return controlUI;
	}
	
	/**
	 * Get the Special Tool Tip fragment
	 * 
	 * @return the tool tip fragment loaded from the resources
	 */
	protected String getSpecialToolTipFragment() {		
		return TOOL_TIP_AD_TXT;
	}
	
	// ------------------ Static Initializer -------------------------
	
	static {
		try {
			// The resource is resolved through StreamingViewerUI's class loader, not this class's
			// own.
			URL url = StreamingViewerUI.class.getClassLoader().getResource(PATH_TOOL_TIP_AD_TXT);
			
			if (url == null) {
				log.error("Resources not available: " + PATH_TOOL_TIP_AD_TXT);
				TOOL_TIP_AD_TXT = "";
			} else {
				InputStream is = url.openStream();
				try {
					// At most 2048 bytes are read. The text is decoded with the platform
					// default charset.
					byte[] buf = new byte[2048];
					int length = 0;
					int n;
					// A single read may return fewer bytes than were asked for, so the loop
					// accumulates data until the buffer is full or the stream ends.
					while (length < buf.length && (n = is.read(buf, length, buf.length - length)) != -1) {
						length += n;
					}
					TOOL_TIP_AD_TXT = new String(buf, 0, length);
				} finally {
					// The stream is closed even when reading throws.
					is.close();
				}
			}
		} catch(Exception e) {
			// The exception is not passed to the logger, and TOOL_TIP_AD_TXT stays null in this
			// case.
			log.error("[<clinit>] Error loading scope ads");
		}
	}
}
