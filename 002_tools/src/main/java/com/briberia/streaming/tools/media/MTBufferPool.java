package com.briberia.streaming.tools.media;

import java.util.LinkedList;

import javax.media.Buffer;

import org.apache.log4j.Logger;

/**
 * Keeps a free list of JMF Buffers with preallocated byte arrays, so get hands out a pooled buffer
 * and release returns it. When the list is empty get allocates another buffer and allocationCount
 * grows, reporting how many buffers were ever created.
 */
public class MTBufferPool {

	public static final Logger log = Logger.getLogger(MTBufferPool.class) ;

	private LinkedList<Buffer> waitingPool;

	/**
	 * Stays 4096 when the constructor is given an initial size of zero, because it is only
	 * overwritten inside the loop.
	 */
	private int allocationSize  = 4096 ;
	private int allocationCount = 0; 
	
	public MTBufferPool( int inInitialSize, int inAllocationSize ) {
        waitingPool = new LinkedList<Buffer>();

		for (int i = 0; i < inInitialSize; i++)
		{
			Buffer newBuffer = new Buffer();
			byte[] newData = new byte[ inAllocationSize ];
			this.allocationSize = inAllocationSize ; 
			newBuffer.setData(newData);
			this.waitingPool.add(newBuffer);
			allocationCount++;
		}
	}

	public int size() {
		return waitingPool.size();
	}
	
	public int allocSize() {
		return allocationCount;
	}
	public Buffer get() { 
		if ( this.waitingPool.size() > 0 ) {
			return this.waitingPool.remove();
		}
		else {

			// create new data buffer!!
			Buffer newBuffer = new Buffer();
			byte[] newData = new byte[ allocationSize ];
			
			newBuffer.setData(newData);
			// Added and at once removed, so the list stays empty and the new buffer is returned.
			this.waitingPool.add(newBuffer);
			allocationCount ++;
			log.info ("POOL ALLOC NEW, ALLOC SIZE = " + this.allocationCount ); 
			return this.waitingPool.remove();
		}
	}

	public void release (Buffer inBuffer) { 
		// The buffer is queued as given, with no size check.
		this.waitingPool.add( inBuffer );
	}
	
	public void fullBufferCopy( Buffer inSrc, Buffer inDst ) { 
		inDst.setFlags(inSrc.getFlags());
		inDst.setTimeStamp(inSrc.getTimeStamp() );
		inDst.setDuration(inSrc.getDuration() );
		inDst.setFormat(inSrc.getFormat() );
		inDst.setLength(inSrc.getLength() );
		// The payload is always written from index 0, whatever the source offset.
		inDst.setOffset(0);
		inDst.setSequenceNumber(inSrc.getSequenceNumber());

		int srcSize = inSrc.getLength();
		byte[] dstData = (byte[]) inDst.getData();
		byte[] srcData = (byte[]) inSrc.getData();
		
		if ( dstData == null ) {
			// Grows to twice the source length; a 5000-byte source into a 4096-byte array gives a
			// new 10000-byte array.
			int newSize = srcSize * 2;
			dstData = new byte[newSize] ;
			inDst.setData(dstData);
		}
		else if (srcSize > dstData.length ) {
			int newSize = srcSize * 2 ;
			dstData = new byte[newSize] ;
			inDst.setData(dstData);
		}
		System.arraycopy(srcData, inSrc.getOffset(), dstData, 0, srcSize);

	}

}
