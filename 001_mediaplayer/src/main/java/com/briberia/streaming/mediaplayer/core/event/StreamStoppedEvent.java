/*
 * Viewer-model event that holds only its source model, so listeners tell it apart by its class.
 */
package com.briberia.streaming.mediaplayer.core.event;

import com.briberia.streaming.mediaplayer.core.ViewerModel;

public class StreamStoppedEvent extends ViewerModelEvent {
	private static final long serialVersionUID = 164403262272289130L;

	public StreamStoppedEvent(ViewerModel vm) {
		super(vm);
	}
}
