/*
 * Common base for the stream events, whose source is typed as a ViewerModel. Each subclass
 * constructor passes its model straight up to MediaPlayerEvent.
 */
package com.briberia.streaming.mediaplayer.core.event;

import com.briberia.streaming.mediaplayer.core.MediaPlayerEvent;
import com.briberia.streaming.mediaplayer.core.ViewerModel;

public class ViewerModelEvent extends MediaPlayerEvent {
	private static final long serialVersionUID = -9026012107591922980L;

	public ViewerModelEvent(ViewerModel source) {
		super(source);
	}
}
