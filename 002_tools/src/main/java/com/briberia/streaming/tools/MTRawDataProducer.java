package com.briberia.streaming.tools;

/**
 * Source of raw data slices. A consumer registers here and then receives each new slice through
 * MTRawDataConsumer.updateData until it is removed.
 */
public interface MTRawDataProducer
{
	public void addConsumer(MTRawDataConsumer mtrdc);

	public boolean isConsumer(MTRawDataConsumer mtrdc);

	public void removeConsumer(MTRawDataConsumer mtrdc);
}
