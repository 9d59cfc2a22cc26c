/*
 * Callback that a raw data producer uses to push bytes to each registered stream.
 */
package com.briberia.streaming.tools;

public interface MTRawDataConsumer
{
	public void updateData(byte[] data, int offset, int len) throws MTPushBufferInactivityException;
}
