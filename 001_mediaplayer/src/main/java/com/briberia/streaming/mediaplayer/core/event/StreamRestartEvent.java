package com.briberia.streaming.mediaplayer.core.event;

import com.briberia.streaming.mediaplayer.core.ViewerModel;

/**
 * Sent by our input stream viewers to indicate the stream has been restarted.
 *
 */
public class StreamRestartEvent extends ViewerModelEvent
{
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 7278582016486069048L;


	/**
	 * Carries no state beyond the viewer model handed to the superclass.
	 */
	public StreamRestartEvent(ViewerModel vm)
	{
		super(vm);
	}

}
