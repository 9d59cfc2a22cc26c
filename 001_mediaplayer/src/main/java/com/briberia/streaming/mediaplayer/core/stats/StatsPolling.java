package com.briberia.streaming.mediaplayer.core.stats;

import java.util.Vector;

/**
 * Interface for polling of streaming stats.
 */

public interface StatsPolling 
{

	/**
	 * Called about once a second on the poller's thread. Returning an empty vector sends no
	 * update.
	 */
	public Vector<StatsPollerEntry> getStats();

} // end interface
