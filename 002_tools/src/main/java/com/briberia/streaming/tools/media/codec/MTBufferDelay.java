/*
 * Delays a stream by holding copied buffers until their timestamp span reaches a target, then
 * releasing the oldest with its timestamp pushed later by that target. add copies into pooled
 * buffers and tracks the first and last timestamps; remove hands out the head and recycles its
 * pooled buffer.
 */
package com.briberia.streaming.tools.media.codec;

import com.briberia.streaming.tools.media.MTBufferPool;

import java.util.LinkedList;

import javax.media.Buffer;

import org.apache.log4j.Logger;

public class MTBufferDelay
{
	private final static Logger log = Logger.getLogger(MTBufferDelay.class);
	
	private LinkedList<Buffer> queueWaitingBuffers;
	private MTBufferPool poolBuffers;
	private long timeStampBegin = 0;
	private long timeStampEnd = 0;
	private long delayInTS = 0;
	private String descriptor;
	
	public MTBufferDelay(String inDesc, long inDelayInMS)
	{
		descriptor = inDesc;
		// Milliseconds to nanoseconds: 500 ms becomes 500,000,000.
		delayInTS = inDelayInMS * 1000000; // In TS units nanoseconds 
		queueWaitingBuffers = new LinkedList<Buffer>();
		poolBuffers = new MTBufferPool((int)(inDelayInMS / 20), 32768);
	}
	
	public void add(Buffer inBufferToStore)
	{
		// Zero means no start has been recorded yet, so a buffer stamped 0 leaves it unset for the
		// next add.
		if (timeStampBegin ==  0)
		{
			timeStampBegin = inBufferToStore.getTimeStamp();
		}
		Buffer storeBuffer = poolBuffers.get();
		poolBuffers.fullBufferCopy(inBufferToStore, storeBuffer);
		queueWaitingBuffers.add(storeBuffer);
		timeStampEnd = inBufferToStore.getTimeStamp();
	}
	
	public boolean remove(Buffer inBufferToFill)
	{
		// More than one buffer must be queued so peek finds a successor to become the new begin.
		// For example, a 500 ms delay with begin 1.0 s and end 1.5 s spans exactly 500,000,000 ns,
		// so the head is released.
		if ((queueWaitingBuffers.size() > 1) && ((timeStampEnd - timeStampBegin) >= delayInTS))
		{
			// We have enough delay recorded
			Buffer nextRemove = queueWaitingBuffers.remove();
			timeStampBegin = queueWaitingBuffers.peek().getTimeStamp();
			// Adjust the buffer to remove the TS difference
			nextRemove.setTimeStamp(nextRemove.getTimeStamp() + delayInTS);
			poolBuffers.fullBufferCopy(nextRemove, inBufferToFill);
			// Release the internal buffer
			poolBuffers.release(nextRemove);
			return true;
		}
		// Not enough buffered data
		return false;
	}
	
	public int size()
	{
		return queueWaitingBuffers.size();
	}
	
	public int poolSize()
	{
		return poolBuffers.allocSize();
	}
	
	public long getCurrentDelayInMs()
	{
		return ((timeStampEnd - timeStampBegin) / 1000000);
	}
	
	public void updateDelay(long inDelayInMS)
	{
		if (inDelayInMS > 0)
		{
			log.info(descriptor + ", UPDATING DELAY TO " + inDelayInMS + " ms, current delay = " + getCurrentDelayInMs());
			delayInTS = inDelayInMS * 1000000;
		}
	}

}
