/*
 * Streaming viewer model for the first audio track. It uses the same "mtralm" renderer format and
 * the same meter presets as RALMViewerModel, and differs from it only in its media type and track
 * selector.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl;
import com.briberia.streaming.tools.rtsp.DefaultTrackSelectors;
import com.briberia.streaming.tools.rtsp.TrackSelector;

import javax.media.format.VideoFormat;

public class StreamingAudioViewerModel extends StreamingViewerModel {

	public static final String MEDIA_TYPE = "StreamingAudio";

	public static final VideoFormat rendererInput = new VideoFormat("mtralm");

	public StreamingAudioViewerModel() {
		useThisRenderer = MMPRegistry.createJMFVideoRenderer(rendererInput);

		if (useThisRenderer != null) {
			// The control is looked up by class name; when it or the renderer is missing, the
			// presets are skipped and construction still succeeds.
			MTAudioMeterRendererControl ec = (MTAudioMeterRendererControl) useThisRenderer.getControl("com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl");
			if (ec != null) {
				ec.setMeterAlignment(1);
				ec.setEnableOverloadCounter(false);
				ec.setMeterSize(1);
			}
		}
	}

	public String getMediaType() {
		return MEDIA_TYPE;
	}

	/**
	 * This selector, not the renderer, is what separates this model from RALMViewerModel.
	 */
	public TrackSelector getTrackSelector() {
		return DefaultTrackSelectors.getFirstAudioTrackSelector();
	}
}
