/*
 * Rebuilds AAC access units from RTP payloads by dropping the first four bytes of each input
 * buffer and appending the rest to the output buffer. Payloads without the RTP marker flag return
 * OUTPUT_BUFFER_NOT_FILLED and leave the bytes gathered so far in place, so the next call appends
 * after them. A marked payload completes the unit and returns BUFFER_PROCESSED_OK. The flag
 * newFrameExpected carries this state between calls; it is reset on completion, on open and on
 * malformed input, so the next payload is written from offset zero.
 */
package com.briberia.streaming.tools.media.codec.audio.adts;

import com.briberia.streaming.tools.media.codec.MTCodec;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

/**
 * The input buffer is expected to start with a 4-byte AU header section
 * (AU-headers-length and one AU-header), which is stripped; the rest is
 * appended to the output buffer until a packet with the RTP marker completes
 * the access unit.
 */

public class Depacketizer extends MTCodec {
	
	public static final String PLUGIN_NAME = "AAC Audio Depacketizer";
	public static final String CUSTOM = "MPEG4-GENERIC";
	public static final String CUSTOM_RTP = "MPEG4-GENERIC/RTP";
	private static final int OUT_BUFFER_HEADER_SIZE = 4;
	private static final int IN_BUFFER_MAX_SIZE = 1400;
	
	public String getName() {
		return PLUGIN_NAME;
	}
	
	private static final Logger log     = Logger.getLogger(Depacketizer.class);
	/**
	 * Bytes removed from the front of each payload; also the smallest input length accepted.
	 */
	private static final int TRANSPORT_HEADER_SIZE = 4;
	private static final int PAYLOAD_HEADER_SIZE = 4;

	/**
	 * When true, the next payload overwrites the output buffer from index 0 instead of appending
	 * to it.
	 */
	private boolean newFrameExpected = true;
	private boolean newInputBuffer = true;
    
	/**
	 * Smallest capacity given to a newly allocated output array; the constructor sets it to 1400.
	 */
	protected int outputBufSize;
	
	
	  /**
     * Constructor. It also uses the inherited constructor.
     */
	public Depacketizer(){
		this.outputBufSize = IN_BUFFER_MAX_SIZE;
		setSupportedFormats(CUSTOM_RTP, CUSTOM);
	}
	
	
    /**
     * Sets the input and output formats of the codec. It is called by the
     * constructor.
     * @param inFormat the format of the incoming data.
     * @param outFormat the format of the outgoing data.
     */
    @Override
    protected void setSupportedFormats(String inFormat, String outFormat) {
        /** supported input formats. */
        AudioFormat[] supportedInputsFormat = new AudioFormat[] {                
                                                    new AudioFormat(inFormat, 48000d, 16, 2)
                                                    };
        /** Supported output formats */
        	AudioFormat[] supportedOutputsFormat = new AudioFormat[] {
        		new AudioFormat(outFormat, 48000d, 16, 2)
        };
        
        supportedInputFormats   = supportedInputsFormat;
        supportedOutputFormats  = supportedOutputsFormat;
    }
	

	 @Override
	 public void open() throws ResourceUnavailableException {
		 // Any partly assembled unit left from before is dropped by the next payload.
		 newFrameExpected = true;
		 
	}
	    
	    public int process(Buffer inBuf, Buffer outBuf) {
	        if (inBuf.isEOM()) {
	            outBuf.setLength(0);
	            outBuf.setEOM(true);
	            return BUFFER_PROCESSED_OK;
	        }
	        
	        if (inBuf.isDiscard()) {
	            outBuf.setLength(0);
	            outBuf.setFormat(outFormat);
	            outBuf.setDiscard(true);
	            return OUTPUT_BUFFER_NOT_FILLED;
	        }
	        
	        int inLength = inBuf.getLength();
	        int inOffset = inBuf.getOffset();
	        
	        if (inLength < TRANSPORT_HEADER_SIZE) {
	            log.warn("[process] Input buffer too small ("
	                    + inLength + "), min="+TRANSPORT_HEADER_SIZE);
	            // Clearing the state drops a partly built unit, since a gap in its fragments would
	            // corrupt it.
	            newFrameExpected = true;
	            outBuf.setDiscard(true);
	            return BUFFER_PROCESSED_FAILED;
	        }
	        
	        byte[] inData = (byte[]) inBuf.getData();
	        byte[] outData = (byte[]) outBuf.getData();
	        
	        // Written as a subtraction so that inOffset + inLength cannot overflow. Example:
	        // offset 10, length 100, array 105 gives 100 > 95, so the buffer is rejected.
	        if (inData == null || inOffset < 0 || inLength > inData.length - inOffset) {
	            log.warn("[process] Input buffer length (" + inLength
	                    + ") and offset (" + inOffset + ") exceed input data size ("
	                    + (inData == null ? 0 : inData.length) + ")");
	            newFrameExpected = true;
	            outBuf.setDiscard(true);
	            return BUFFER_PROCESSED_FAILED;
	        }
	        
	        // Appending continues only mid-unit with an existing array; otherwise writing starts
	        // at 0.
	        int outLength = (newFrameExpected || outData == null) ? 0 : outBuf.getLength();
	        // Capacity is the bytes kept plus this payload without its header, but never less than
	        // outputBufSize. Example: 1396 kept plus 1400 in gives 2792.
	        int requiredOutSize = Math.max(outputBufSize, outLength + inLength - TRANSPORT_HEADER_SIZE);
	        
	        if (outData == null || outData.length < requiredOutSize) {
	            byte[] newOutData = new byte[requiredOutSize];
	            // Only the kept prefix is carried over, so a partial unit survives the
	            // reallocation.
	            if (outLength > 0) {
	                System.arraycopy(outData, 0, newOutData, 0, outLength);
	            }
	            outData = newOutData;
	            outBuf.setData(outData);
	        }
	        
	        inOffset = inOffset + TRANSPORT_HEADER_SIZE;
	        inLength = inLength - TRANSPORT_HEADER_SIZE;
	        
	        System.arraycopy(inData, inOffset, outData, outLength, inLength);
	        outBuf.setLength(outLength + inLength);
	        outBuf.setOffset(0);
	        // Metadata comes from the latest fragment, so a completed unit carries the timestamp
	        // and sequence number of its marked payload.
	        outBuf.setFlags(inBuf.getFlags());
	        outBuf.setTimeStamp(inBuf.getTimeStamp());
	        outBuf.setSequenceNumber(inBuf.getSequenceNumber());
	        
	        // No marker means more fragments follow; the output length is kept so the next call
	        // appends after it.
	        if ((inBuf.getFlags() & Buffer.FLAG_RTP_MARKER) == 0) {
	            newFrameExpected = false;
	            newInputBuffer = true;
	            return OUTPUT_BUFFER_NOT_FILLED;
	        }
	        
	        // Mark buffer with end-of-frame marker
	        outBuf.setFlags(outBuf.getFlags() | Buffer.FLAG_RTP_MARKER);
	        
	        // The unit is complete, so the next payload starts a new one at index 0.
	        newFrameExpected = true;
	        newInputBuffer = true;
	        
	        return BUFFER_PROCESSED_OK;
	    }
}
