/*
 * Cleared on a source change; updated with each non-empty polled batch.
 */
package com.briberia.streaming.mediaplayer.core.stats;

import java.util.Vector;

/**
 * StatsPoller listener
 */

public interface StatsPollerListener {
	public void clear();
	
	public void update(Vector<StatsPollerEntry> entries);

}
