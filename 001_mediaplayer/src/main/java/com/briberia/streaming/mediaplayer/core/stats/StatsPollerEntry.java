/*
 * Holds one polled statistic under a viewer name, as either a number or text, chosen by the
 * constructor.
 */
package com.briberia.streaming.mediaplayer.core.stats;

/**
 * StatsPoller Entry
 */

public class StatsPollerEntry {
	private String viewerName;
	private double data;
	private String value;
	
	/**
	 * Leaves value null; the other constructor leaves data at 0.0.
	 */
	public StatsPollerEntry (String viewerName, double data) {
		this.viewerName = viewerName;
		this.data = data;
	}
	
	public StatsPollerEntry (String viewerName, String value) {
		this.viewerName = viewerName;
		this.value = value;
	}

	public String getViewerName() {
		return viewerName;
	}

	public double getData() {
		return data;
	}

	public String getValue() {
		return value;
	}

}
