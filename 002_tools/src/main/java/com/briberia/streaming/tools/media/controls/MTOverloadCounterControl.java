package com.briberia.streaming.tools.media.controls;

import javax.media.Control;

/**
 * Overload counters of the audio level meter, one per channel.
 */
public interface MTOverloadCounterControl extends Control {

	/**
	 * Clears all counters.
	 */
	public void reset();

	/**
	 * @param channel 0 = left, 1 = right
	 * @param threshold level in scale units (0..99) from which a channel counts as overloaded
	 */
	public void setThreshold(int channel, int threshold);
}
