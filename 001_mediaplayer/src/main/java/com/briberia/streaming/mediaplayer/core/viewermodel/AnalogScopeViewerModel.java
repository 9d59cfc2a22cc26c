/*
 * Streaming viewer model for the analog line-scope track. It renders through a JMF video renderer
 * built for the "mtanalogscope" format and selects the first analog line-scope track. Its
 * registry-made ViewerControl takes the place of the reader's controls in what the base class
 * reports. The control is created after the base reader setup in doInit and is disposed after the
 * base class has closed the reader.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.mediaplayer.core.ViewerControl;
import com.briberia.streaming.tools.rtsp.DefaultTrackSelectors;
import com.briberia.streaming.tools.rtsp.TrackSelector;

import javax.media.format.VideoFormat;

public class AnalogScopeViewerModel extends StreamingViewerModel {

	/**
	 * Key passed to MMPRegistry for the viewer control here and, through the base class, for the
	 * viewer UI.
	 */
	public static final String MEDIA_TYPE = "AnalogScope"; // never change it!

	public static final VideoFormat rendererInput =	new VideoFormat("mtanalogscope");

	private ViewerControl viewerControl;

	public AnalogScopeViewerModel() {
		useThisRenderer = MMPRegistry.createJMFVideoRenderer(rendererInput);
	}

	public String getMediaType() {
		return MEDIA_TYPE;
	}

	protected void doInit() {
		super.doInit();
		viewerControl = MMPRegistry.createViewerControl(MEDIA_TYPE);
	}

	protected void doDispose() {
		super.doDispose();
		if (viewerControl != null) 
			viewerControl.dispose();
	}
	
	public TrackSelector getTrackSelector() {
		return DefaultTrackSelectors.getFirstAnalogLineScopeTrackSelector();
	}

	/**
	 * Overrides the base default, so the reader's own controls are dropped and only the
	 * ViewerControl is appended; before doInit this returns null and getControls falls back to the
	 * basic controls.
	 */
	protected Object[] getSubclassControls() {
		if (viewerControl == null)
			return null;
		else
			return new Object[]{viewerControl};
	}

}
