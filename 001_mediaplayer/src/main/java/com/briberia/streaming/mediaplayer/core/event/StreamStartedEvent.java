/*
 * Viewer-model event that stores an AWT component given at construction and returns it unchanged
 * from getVisualComponent. No null check is made, so a null component is passed through as is.
 */
package com.briberia.streaming.mediaplayer.core.event;

import com.briberia.streaming.mediaplayer.core.ViewerModel;

import java.awt.Component;

public class StreamStartedEvent extends ViewerModelEvent {

	private static final long serialVersionUID = 2606669204317123825L;

	private Component visualComponent;

	public StreamStartedEvent(ViewerModel vm, Component component) {
		super(vm);
		this.visualComponent = component;
	}

	public Component getVisualComponent() {
		return visualComponent;
	}
	
}
