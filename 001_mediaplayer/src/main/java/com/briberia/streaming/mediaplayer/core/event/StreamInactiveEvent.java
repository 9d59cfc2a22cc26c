package com.briberia.streaming.mediaplayer.core.event;

import com.briberia.streaming.mediaplayer.core.ViewerModel;

/**
 * Called by our input stream viewers to indicate the stream may be inactive. A RTP feeder may choose to
 * indicate 'inactive' when the amount of data received in a fixed period is zero or some small value.
 * Event is also sent upon return of live data to signal that a stream is now active. As each viewer
 * handles streams differently/consistently it is left up to the viewer to determine the trigger.
 *
 */
public class StreamInactiveEvent extends ViewerModelEvent
{
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 823264879225175451L;


	/**
	 * Adds no state beyond the viewer model, so "inactive" and "active again" arrive as the same
	 * event type.
	 */
	public StreamInactiveEvent(ViewerModel vm)
	{
		super(vm);
	}

}
