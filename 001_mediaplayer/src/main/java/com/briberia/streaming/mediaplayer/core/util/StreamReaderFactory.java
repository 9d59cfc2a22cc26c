/*
 * Chooses the stream reader for a viewer model from the URL's scheme prefix.
 * StreamingViewerModel.doInit calls it and then registers itself as the reader's events listener.
 */
package com.briberia.streaming.mediaplayer.core.util;

import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingViewerModel;

public class StreamReaderFactory {

	public static AbstractMediaStreamReader createStreamReader(String url, StreamingViewerModel vm) {
		AbstractMediaStreamReader amsr = null;
		// The prefix checks are case-sensitive and the url must not be null; a URL that matches
		// none of the schemes leaves the result null.
		if (url.startsWith("rtsp://")) {
			amsr = new RtspMediaStreamReader(vm);
		} else if (url.startsWith("http://") || url.startsWith("file://")) {
			amsr = new RtpMediaStreamReader(vm);
		} else if (url.startsWith("video://") || url.startsWith("rgb://")) {
			BasebandVideoStreamReader bvsr = new BasebandVideoStreamReader(vm);
			amsr = bvsr;
		}
		
		return amsr;
	}
}
