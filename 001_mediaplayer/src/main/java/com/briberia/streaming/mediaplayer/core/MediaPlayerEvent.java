package com.briberia.streaming.mediaplayer.core;

import java.util.EventObject;

public class MediaPlayerEvent extends EventObject {

	/**
	 * A fixed serialVersionUID keeps serialized events readable after recompiling.
	 */
	private static final long serialVersionUID = -2765456230066677245L;

	/**
	 * @param source the object on which the event occurred
	 */
	public MediaPlayerEvent(Object source) {

		super(source);
	}
}
