/*
 * Viewer-model event that holds only its source model, so listeners tell it apart by its class
 * alone.
 */
package com.briberia.streaming.mediaplayer.core.event;

import com.briberia.streaming.mediaplayer.core.ViewerModel;

public class StreamMappedEvent extends ViewerModelEvent {
	private static final long serialVersionUID = 1220396897763863006L;

	public StreamMappedEvent(ViewerModel vm) {
		super(vm);
	}
}
