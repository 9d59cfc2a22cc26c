/*
 * Streaming viewer model for the RALM track. It renders through a JMF video renderer for the
 * "mtralm" format and selects the first RALM track. The constructor presets the renderer's
 * audio-meter control.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl;
import com.briberia.streaming.tools.rtsp.DefaultTrackSelectors;
import com.briberia.streaming.tools.rtsp.TrackSelector;

import javax.media.format.VideoFormat;

public class RALMViewerModel extends StreamingViewerModel {

	public static final String MEDIA_TYPE = "RALM"; // never change it!

	public static final VideoFormat rendererInput = new VideoFormat("mtralm");

	public RALMViewerModel() {
		useThisRenderer = MMPRegistry.createJMFVideoRenderer(rendererInput);
		if (useThisRenderer != null) {
			// The control is looked up by its class name; if the renderer is null or lacks the
			// control, the meter keeps the renderer's own settings.
			MTAudioMeterRendererControl ec = (MTAudioMeterRendererControl) useThisRenderer.getControl("com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl");
			if (ec != null) {
				// These are the same three settings StreamingAudioViewerModel applies to its
				// renderer for the same "mtralm" format.
				ec.setMeterAlignment(1);
				ec.setEnableOverloadCounter(false);
				ec.setMeterSize(1);
			}
		}
	}

	public String getMediaType() {
		return MEDIA_TYPE;
	}

	public TrackSelector getTrackSelector() {
		return DefaultTrackSelectors.getFirstRALMTrackSelector();
	}
}
