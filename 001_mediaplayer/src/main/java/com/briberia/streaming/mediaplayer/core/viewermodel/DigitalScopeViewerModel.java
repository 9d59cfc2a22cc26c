/*
 * Streaming viewer model for the digital line-scope track. It renders through a JMF video renderer
 * for the "mtdigitalscope" format and selects the first digital line-scope track. Its
 * registry-made ViewerControl takes the place of the reader's controls in what the base class
 * reports. The control is made after the base reader setup in doInit and is disposed after the
 * reader is closed.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.mediaplayer.core.ViewerControl;
import com.briberia.streaming.tools.rtsp.DefaultTrackSelectors;
import com.briberia.streaming.tools.rtsp.TrackSelector;

import javax.media.format.VideoFormat;

public class DigitalScopeViewerModel extends StreamingViewerModel {

	/**
	 * Key used with MMPRegistry for both the viewer control and the viewer UI.
	 */
	public static final String MEDIA_TYPE = "DigitalScope"; // never change it!

	public static final VideoFormat rendererInput =	new VideoFormat("mtdigitalscope");

	private ViewerControl viewerControl;

	public DigitalScopeViewerModel() {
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
		return DefaultTrackSelectors.getFirstDigitalLineScopeTrackSelector();
	}

	/**
	 * Replaces the base default of the reader's controls; it returns null until doInit has created
	 * the control.
	 */
	protected Object[] getSubclassControls() {
		if (viewerControl == null)
			return null;
		else
			return new Object[]{viewerControl};
	}
}
