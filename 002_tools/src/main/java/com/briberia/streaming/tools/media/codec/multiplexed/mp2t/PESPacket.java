package com.briberia.streaming.tools.media.codec.multiplexed.mp2t;

import javax.media.Buffer;

import org.apache.log4j.Logger;

/**
 * Incorporates PES packet data and attributes
 * 
 */
public class PESPacket {
	
	/** Logger */
	private static final Logger log = Logger.getLogger(PESPacket.class);
	
	// Constants
	/** PES headers have a minimum standard length */
	static final int MIN_PES_HEADER_LENGTH = 9;
	/**
	 * Start code (3 bytes), stream id (1) and packet length field (2).
	 */
	static final int BASE_PES_HEADER_LENGTH = 6;
	
	static final int TIMESTAMP_FLAG_NONE = 0;
	static final int TIMESTAMP_FLAG_SET_PTS_ONLY = 16;
	static final int TIMESTAMP_FLAG_SET_PTS_DTS = 17;
	
	/** TimeStamps are encoded as 90 kHz ticks */
	static final int PTS_CLOCK = 90000;
	
	/**
	 * 1,000,000,000 still fits in an int.
	 */
	static final int NANOSECONDS_PER_SECOND = 1000000000;
	
	// Size of the PES packet data (This can be resized if needed)
	static final int PACKET_SIZE_START = 16384;
	
	// Maximum PES packet size
	static final int MAX_PACKET_SIZE = 1024 * 1024;
	
	// pesData will contain the data corresponding to the PES packet
	// this will be an elementary stream - audio, video, and so on
	protected byte[] pesData = new byte[PACKET_SIZE_START];
	
	// pesBuffer will contain the buffer of data corresponding to the PES packet
	// this will be an elementary stream - audio, video, and so on
	protected Buffer pesBuffer = new Buffer();
	
	/**
	 * Assigned by updateSequenceNumber; wraps to 0 after 65535.
	 */
	protected long nextSequenceNumber = 0;
	
	// Last continuity counter is used to check if packets were lost
	protected int lastContinuity = -1;
	
	// PID of the PES packet
	protected int pid = 0;
	
	/**
	 * Set when a continuity gap is seen; cleared by reset.
	 */
	private boolean hasDiscontinuity = false;
	
	/**
	 * -1 means no PCR has been recorded.
	 */
	private long lastPCR = -1;
	
	/**
	 * Prepare the PES packet for receiving data for a processor PID
	 * @param inPid - PID value where this packet will belong
	 */
	public PESPacket(int inPid)
	{	
		pid = inPid;
		
		// Assign the PES buffer which will carry the PES data
		pesBuffer.setData(pesData);
	}
	
	/**
	 * Copy all the data information from a PES packet
	 * @param inPESPacket - PES packet where the data will be copied
	 */
	public void copyData(PESPacket inPESPacket)
	{	
		// Replaces this packet's data rather than adding to it.
		reset();
		
		Buffer inBuffer = inPESPacket.getBuffer();
		// Any continuity flag this call raises is overwritten below by the source's flag.
		// Afterwards lastContinuity is -1, so the next append skips the check.
		append((byte[]) inBuffer.getData(), inBuffer.getOffset(), 
				inBuffer.getLength(), 
				-1); // no continuity counter
	
		pesBuffer.setSequenceNumber(inBuffer.getSequenceNumber());
		
		lastPCR = inPESPacket.getLastPCR();
		
		hasDiscontinuity = inPESPacket.hasDiscontinuity;
	}
	
	/**
	 * Append TS payload data to the particular PES packet
	 * @param inData - Array of encoded PES packets of TS
	 * @param inOffset - inOffset
	 * @param inSize - length of data to be appended
	 * @param inContinuity - continuity counter of the TS packet
	 */
	public void append(byte[] inData, int inOffset, int inSize, int inContinuity)
	{
		int currentSize = pesBuffer.getLength();
		
		// The first chunk of a packet must be longer than 3 bytes and begin with the 00 00 01
		// start code.
		if (currentSize == 0) 
		{
			// This should never happen
			if (inSize <= 3) 
			{	
				throw new IllegalArgumentException("append -> Invalid PES packet");
			}
			
			// Check PES start code
			if (inData[inOffset + 0] != 0 || inData[inOffset + 1] != 0 || inData[inOffset + 2] != 1) 
			{      	
				throw new IllegalArgumentException("append -> Invalid PES packet");					
			}
		}
		
		// Check the max size
		updateBufferSize(currentSize + inSize);
		
		log.debug("append, PID:" + pid 
				+ ", current size = " + currentSize 
				+ ", add size = " + inSize
				+ ", cont = " + inContinuity);
  
		try {
			// Growth stops at MAX_PACKET_SIZE, so larger data overflows here and is rethrown as
			// IllegalArgumentException.
			System.arraycopy(inData, inOffset, pesData, currentSize, inSize);
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			log.error("append -> Invalid data, out of bound: "
					+ "srcSize=" + inData.length 
					+ ", srcOff=" + inOffset 
					+ ", dstSize=" + pesData.length 
					+ ", dstOff=" + currentSize
					+ ", cpySize=" + inSize);
			throw new IllegalArgumentException("append -> Invalid PES packet");
		}
		
		pesBuffer.setLength(currentSize + inSize);
	
		// The 4-bit counter wraps so 0 follows 15. A repeated counter also counts as a gap. reset
		// does not clear lastContinuity, so the check spans packets.
		if (lastContinuity >= 0) 
		{
			// Check whether satisfy the counter
			if (!((inContinuity == lastContinuity + 1)
					|| (inContinuity == 0 && lastContinuity == 15)))
				{	
					log.info("append, continuity error!");
					hasDiscontinuity = true;
				}	
		}
		
		lastContinuity = inContinuity;
	}
	
	/**
	 * Increases the buffer if it is nearing its limit
	 * @param requiredSize - The size required and new buffer
	 */
	public void updateBufferSize(int requiredSize)
	{
		if (pesData.length < requiredSize) 
		{
			// Doubles until the data fits, e.g. 16384 with 40000 required becomes 65536.
			int newSize = pesData.length * 2;
			
			while (newSize < requiredSize)
			{
				newSize *= 2;
			}
			
			if (newSize > MAX_PACKET_SIZE) {
				newSize = MAX_PACKET_SIZE;
			}
			
			if (newSize > pesData.length)
			{
				log.info("updateBufferSize, current size = " + pesData.length + ", new size = " + newSize);
				
				byte[] newData = new byte[newSize];
				int currentSize = pesBuffer.getLength();
				// Only the valid bytes are carried over.
				System.arraycopy(pesData, 0, newData, 0, currentSize);
				
				pesData = newData;
				pesBuffer.setData(newData);
				pesBuffer.setLength(currentSize);
			}
		}
	}
	
	/** Returns an integer representing the PES packets PID **/
	public int PID()
	{
		return pid;
	}
	
	/** Returns an integer representing the PES packets current size **/
	public int size()
	{
		return pesBuffer.getLength();	
	}
	
	/** Returns a PES packet buffer */
	public Buffer getBuffer()
	{
		return pesBuffer;
	}
	
	public int getHeaderLength()
    {
        // The 9 fixed header bytes plus the header data length at byte 8, e.g. 5 gives 14.
        return MIN_PES_HEADER_LENGTH + (pesData[8] & 0xFF);
    }
	
	public int getStreamID()
    {
        return pesData[3] & 0xFF;
    }
	
	public int getPacketLength()
    {
        return ((pesData[4] & 0xFF) << 8)
                | ((pesData[5] & 0xFF));
    }
	
	/**
	 * Returns the flag indicating PTS and DTS present
	 * @return the two PTS/DTS flag bits of the PES header
	 */
	public int getTimeStampFlag()
    {
        // 2 means PTS only and 3 means PTS and DTS.
        return ((pesData[7] >> 6) & 0x03);
    }
	
	/**
	 * Returns the PTS as defined in MPEG2 docs
	 * in MPEG units 1/90000 Of a second
	 * @return the PTS
	 */
    public long getPTS()
    {
        // Reassembles the 33-bit PTS from bytes 9 to 13, dropping the marker bits; byte 9 bits
        // 3..1 become bits 32..30. Valid only when the flags show a PTS.
        long PTSa = pesData[9] & 0x0E;
        PTSa <<= 29;
        
        long PTSb = pesData[10] & 0xFF;
        PTSb <<= 22;
        
        long PTSc = pesData[11] & 0xFE;
        PTSc <<= 14;
        
        long PTSd = pesData[12] & 0xFF;
        PTSd <<= 7;
        
        long PTSe = pesData[13] & 0xFE;
        PTSe >>= 1;
        
        return (PTSa + PTSb + PTSc + PTSd + PTSe);
    }

	/**
	 * Returns the DTS as defined in MPEG2 docs
	 * in MPEG units 1/90000 Of a second
	 * @return the DTS
	 */
    public long getDTS()
    {
        // Same layout as the PTS, read from bytes 14 to 18.
        long DTSa = pesData[14] & 0x0E;
        DTSa <<= 29;
        
        long DTSb = pesData[15] & 0xFF;
        DTSb <<= 22;
        
        long DTSc = pesData[16] & 0xFE;
        DTSc <<= 14;
        
        long DTSd = pesData[17] & 0xFF;
        DTSd <<= 7;
        
        long DTSe = pesData[18] & 0xFE;
        DTSe >>= 1;
        
        return (DTSa + DTSb + DTSc + DTSd + DTSe);
    }
    
    /**
	 * Returns the PTS as defined in MPEG2 docs
	 * in nano seconds
	 * @return the PTS
	 */
    public long getPTSnano()
    {
        long pts = getPTS();
        // Multiplying before dividing keeps precision. A 33-bit tick count times 1e9 still fits in
        // a long. Example: 90000 ticks give 1,000,000,000 ns.
        pts = pts * NANOSECONDS_PER_SECOND;
        pts = pts / PTS_CLOCK;
        return pts;
    }
    
    /**
	 * Returns the DTS as defined in MPEG2 docs
	 * in nano seconds
	 * @return the DTS
	 */
    public long getDTSnano()
    {
        long dts = getDTS();
        dts = dts * NANOSECONDS_PER_SECOND;
        dts = dts / PTS_CLOCK;
        return dts;
    }
    
    /**
     * Returns true when the priority flag is set or false otherwise
     * @return PriorityFlag
     */
    public boolean hasPriorityFlagOn()
    {
        int priorityInfo = (pesData[6] & 0x08);
        return priorityInfo > 0;
    }
    
    /** Reset the size of the PES buffer to zero so that new data can be appended. **/
	public void reset()
	{
		// Only the length and the discontinuity flag are cleared; continuity, PCR and sequence
		// counter persist.
		pesBuffer.setLength(0);
		hasDiscontinuity = false;
	}
	
	public void updateSequenceNumber()
	{
		pesBuffer.setSequenceNumber(nextSequenceNumber);
		nextSequenceNumber++;
		
		if (nextSequenceNumber > 65535)
		{
			nextSequenceNumber = 0;
		}
	}
	
	public long getSequenceNumber()
	{
		return pesBuffer.getSequenceNumber();
	}
	
	/**
	 * Returns whether discontinuity occurred
	 * @return True if discontinuity, False otherwise
	 */
	public boolean checkDiscontinuity()
	{
		return hasDiscontinuity;
	}
	
	public void setLastPCR(long inLastPCR)
	{
		lastPCR = inLastPCR;
	}
	
	
	public long getLastPCR()
	{
		return lastPCR;
	}
	
	/**
	 * Returns the PCR as defined in MPEG2
	 * in nano seconds
	 * @return the PCR
	 */
    public long getPCRnano()
    {
        // Uses the same 90 kHz scale as the PTS. With no PCR recorded (-1) the result is -11111.
        long pcr = lastPCR;
        pcr = pcr * NANOSECONDS_PER_SECOND;
        pcr = pcr / PTS_CLOCK;
        return pcr;
    }
}
