/*
 * Streaming viewer model for the first video track. It sets a default minimum buffer threshold and
 * exposes the stream reader and, for RTSP sources, its scaling ratio.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

import com.briberia.streaming.mediaplayer.core.util.AbstractMediaStreamReader;
import com.briberia.streaming.mediaplayer.core.util.RtspMediaStreamReader;
import com.briberia.streaming.tools.rtsp.DefaultTrackSelectors;
import com.briberia.streaming.tools.rtsp.TrackSelector;

public class StreamingVideoViewerModel extends StreamingViewerModel {

	public static final String MEDIA_TYPE = "StreamingVideo";
	
	public StreamingVideoViewerModel() {
		// the default value for this parameter.
		setProperty(ViewerParam.PARAM_BUFFER_MIN_THRESH, "400");
	}
	
	public String getMediaType() {
		return MEDIA_TYPE;
	}

	public TrackSelector getTrackSelector() {
		return DefaultTrackSelectors.getFirstVideoTrackSelector();
	}

	/**
	 * Only an RTSP reader supplies a ratio; for any other reader type, or no reader at all
	 * (instanceof is false on null), the result is 0.
	 */
	public double getScalingRatio() {
		
		if(myAbstractMediaStreamReader instanceof RtspMediaStreamReader)
			return ((RtspMediaStreamReader)myAbstractMediaStreamReader).getScalingRatio();
			
		return 0;
	}
	
	/**
	 * Returns null before doInit, after doDispose, or when the URL scheme matched no reader.
	 */
	public AbstractMediaStreamReader getAbstractMediaStreamReader() {
		return myAbstractMediaStreamReader;
	}
}
