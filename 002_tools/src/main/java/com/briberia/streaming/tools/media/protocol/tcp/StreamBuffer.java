/*
 * Delays a stream of JMF Buffers until a set span of timestamps is queued, then releases them
 * paced against the wall clock. add deep-copies each buffer into a queue and tracks the head and
 * tail timestamps. Once their difference reaches delayInMS, the buffer starts, records the system
 * time and fixes a memory cap. Callers poll isNextBufferReady and then call remove, which copies
 * the head into their own Buffer. add throws StreamBufferException on overflow or negative delay,
 * and reset returns everything to the unstarted state.
 */
package com.briberia.streaming.tools.media.protocol.tcp;

import java.util.LinkedList;

import javax.media.Buffer;

import org.apache.log4j.Logger;

public class StreamBuffer {
	private static final Logger log = Logger.getLogger(StreamBuffer.class);

	private final int      MINIMUM_DELAY_IN_MS = 100; //ms
	private final int      MEMORY_USAGE_ALLOWED = 1024 * 1024; //1M
	private LinkedList<Buffer> queueWaitingBuffers;
	/**
	 * Head and tail timestamps; their difference is the current delay and is compared directly
	 * with delayInMS values.
	 */
	private long   timeStampBegin;
	private long   timeStampEnd;
	private long   delayInMS;
	private String descriptor;
	private boolean  isStarted;
	private boolean  isReady;
	private long    startTimeSystem;
	private long    startTimeBuffer;
	private int     queueSizeMax; // allocation limit once started
	private int     queueSizeInBytes; // current allocation
	
	public StreamBuffer(String inDesc, long inDelayInMS){
		timeStampBegin = 0;
		timeStampEnd = 0;
		delayInMS = 0;
		isStarted = false;
		isReady = false;
		startTimeSystem = 0;
		startTimeBuffer = 0;
		queueSizeMax = 0;
		queueSizeInBytes = 0;
		descriptor = inDesc;
		delayInMS = inDelayInMS;
		queueWaitingBuffers = new LinkedList<Buffer>();
	}

	public void updateBufferDelay(long inDelayInMS){
		delayInMS = inDelayInMS;
	}
	
	public void add(Buffer inBufferToStore)
	throws StreamBufferException {
		// A zero timestamp means unset, so a first buffer stamped 0 leaves the start unset.
		if(timeStampBegin == 0){
			timeStampBegin = inBufferToStore.getTimeStamp();
		}

		if(isStarted && (delayInMS > 0)){
			// Checked before the new buffer is counted, so the queue can exceed the cap by one
			// buffer.
			if(queueSizeInBytes > queueSizeMax) {
				String error = "Stream buffer memory overflow" + 
				", size = " + queueSizeInBytes + ", max = " + queueSizeMax;
				throw new StreamBufferException(error);				
			}

			// A delay between 0 and 99 ms only warns and drops back to buffering; a negative one
			// throws, and the buffer is not stored.
			if(getCurrentDelayInMs() < MINIMUM_DELAY_IN_MS){
				String error = "Stream buffer delay too low" + 
				", delay = " + getCurrentDelayInMs() + ", min = " + MINIMUM_DELAY_IN_MS;
				if(getCurrentDelayInMs() < 0) {
					throw new StreamBufferException(error);				
				}
				else {
					log.warn(error);
					isStarted = false; // rebuffer
				}
			}
		}

		// The deep copy lets the caller reuse its Buffer and data array.
		Buffer storeBuffer = new Buffer();
		fullBufferCopy(inBufferToStore,storeBuffer);
		queueWaitingBuffers.add(storeBuffer);
		timeStampEnd = inBufferToStore.getTimeStamp();
		queueSizeInBytes = queueSizeInBytes + storeBuffer.getLength();

		// Example: with a delay of 500, begin 1000 and end 1500, playback starts.
		if((! isStarted) && ((delayInMS == 0) || ((timeStampEnd - timeStampBegin) >= delayInMS))){
			isStarted = true;
			startTimeSystem = System.currentTimeMillis();
			startTimeBuffer = timeStampBegin; 
			// limit set to triple current size, at least MEMORY_USAGE_ALLOWED
			queueSizeMax = queueSizeInBytes * 3;
			if(queueSizeMax < MEMORY_USAGE_ALLOWED)
				queueSizeMax = MEMORY_USAGE_ALLOWED;
		}
	}

	public boolean isStarted(){
		return isStarted;
	}

	/** Returns true if the next buffer should be immediately played. 
	 */
	public boolean isNextBufferReady(){

		if(isStarted){

			if(delayInMS > 0){
				// More than one buffer is required so that remove always has a new head to peek
				// at.
				if(queueWaitingBuffers.size() > 1) {
					long timeNow = System.currentTimeMillis();
					long elapsedTime = timeNow - startTimeSystem;
					// Example: start at timestamp 1000 and head now at 1300, so the buffer is
					// released once more than 300 ms have passed.
					long dueTime = timeStampBegin - startTimeBuffer;

					if(elapsedTime > dueTime) {
						isReady = true;
					}
				}
			}
			else {
				if(queueWaitingBuffers.size() > 1) {
					isReady = true;
				}
			}	
		}

		// isReady stays true until remove consumes it.
		return isReady;
	}

	/** remove a buffer from the queue if ready
	 *  The data array of inBufferToFill is reused, or reallocated
	 *  when it is too small.
	 */
	public boolean remove(Buffer inBufferToFill){
		if(isReady) {
			Buffer nextRemove = queueWaitingBuffers.remove();
			// Advancing the start to the new head lowers the current delay.
			timeStampBegin = queueWaitingBuffers.peek().getTimeStamp();
			nextRemove.setTimeStamp(nextRemove.getTimeStamp());
			queueSizeInBytes = queueSizeInBytes - nextRemove.getLength();
			if(queueSizeInBytes < 0) {queueSizeInBytes = 0;}
			fullBufferCopy(nextRemove,inBufferToFill);
			isReady = false;
			return true;
		}
		else
			return false;
	}

	public int size(){
		return queueWaitingBuffers.size();
	}
	
	public int sizeInBytes(){
		return queueSizeInBytes;
	}

	public int maxAllocation(){
		return queueSizeMax;
	}
	
	public long getCurrentDelayInMs() {
		return (timeStampEnd - timeStampBegin);
	}
	
	public void fullBufferCopy(Buffer inSrc, Buffer inDst){
		inDst.setFlags(inSrc.getFlags());
		inDst.setTimeStamp(inSrc.getTimeStamp());
		inDst.setDuration(inSrc.getDuration());
		inDst.setFormat(inSrc.getFormat());
		inDst.setLength(inSrc.getLength());
		inDst.setOffset(0);
		inDst.setSequenceNumber(inSrc.getSequenceNumber());

		int srcSize = inSrc.getLength();
		byte[] dstData = (byte[])inDst.getData();
		byte[] srcData = (byte[])inSrc.getData();

		// The array is allocated at double the source length, e.g. 3000 bytes for 1500, so later
		// copies seldom reallocate.
		if(dstData == null) { 
			int newSize = srcSize * 2;
			dstData = new byte[newSize];
			inDst.setData(dstData);
		}
		else if(srcSize > dstData.length){
			int newSize = srcSize * 2;
			dstData = new byte[newSize];
			inDst.setData(dstData);			
		}
		// Source data from its offset lands at index 0, matching the offset set above.
		System.arraycopy(srcData,inSrc.getOffset(),dstData,0,srcSize);
	}
	
	/**
	 * delayInMS and descriptor survive a reset.
	 */
	public void reset(){
		timeStampBegin = 0;
		timeStampEnd = 0;
		isStarted = false;
		isReady = false;
		startTimeSystem = 0;
		startTimeBuffer = 0;
		queueSizeMax = 0;
		queueSizeInBytes = 0;
		queueWaitingBuffers.clear();
	}
	
}
