/*
 * Viewer-model event that stores a text message given at construction and returns it unchanged
 * from getMessage.
 */
package com.briberia.streaming.mediaplayer.core.event;

import com.briberia.streaming.mediaplayer.core.ViewerModel;

public class StreamFailedEvent extends ViewerModelEvent {
	private static final long serialVersionUID = 7492495960883633173L;

	private String msg;

	public StreamFailedEvent(ViewerModel vm, String msg) {
		super(vm);
		this.msg = msg;
	}
	
	public String getMessage() {
		return msg;
	}
}
