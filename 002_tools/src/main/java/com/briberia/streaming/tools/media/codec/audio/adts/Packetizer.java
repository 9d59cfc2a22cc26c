package com.briberia.streaming.tools.media.codec.audio.adts;

import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.media.codec.MTCodec;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

/**
 * Each output buffer is formatted as:
 * 
 * | AU-headers-length (2 bytes) | AU header with 13-bit size (2 bytes) | AAC Audio Data |
 * 
 */
public class Packetizer extends MTCodec {
	
	public static final String PLUGIN_NAME = "AAC Audio Packetizer";
	public static final String CUSTOM = "MPEG4-GENERIC";
	public static final String CUSTOM_RTP = "MPEG4-GENERIC/RTP";
	public static final int PAYLOAD_NUM = 117;
	protected int IN_BUFFER_VERSION_NUMBER = 0;
	private static final Logger log     = Logger.getLogger(Packetizer.class);
	protected static final int IN_BUFFER_MIN_SIZE = 4;
	protected static final int IN_BUFFER_MAX_SIZE = 2200;
	protected static final int OUT_BUFFER_MAX_SIZE = 1400;
	protected static final int OUT_BUFFER_HEADER_SIZE = 4;
	protected static final int OUT_BUFFER_DATA_SIZE = OUT_BUFFER_MAX_SIZE - OUT_BUFFER_HEADER_SIZE;
	protected int seqNo = 0;
	protected boolean newFrame = true;
	private int auSize = 0;
	
	public int getCurrentVersionNumber(){
		return IN_BUFFER_VERSION_NUMBER;
	}
	
	static {
		MTRtpHelper.addCustAudioPayload(Packetizer.CUSTOM, Packetizer.PAYLOAD_NUM);
	}
	
	  /**
     * Constructor. It also uses the inherited constructor.
     */
	public Packetizer(){
		setSupportedFormats(CUSTOM, CUSTOM_RTP);
	}
	

	public String getName() {
		return PLUGIN_NAME;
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
        AudioFormat[] supportedOutputsFormat = new AudioFormat[]{
        		new AudioFormat(outFormat, 48000d, 16, 2)
        };
        
        supportedInputFormats   = supportedInputsFormat;
        supportedOutputFormats  = supportedOutputsFormat;
    }
	
    
    /**
     * Packs an AAC access unit into RTP payloads. Units larger than one
     * payload are split; the input buffer is then left partly consumed and
     * the RTP marker is set only on the last part.
     *
     * @param inBuf the next input bytes
     * @param outBuf the buffer in which to place the resulting payload
     * @return int value indicating whether more input is wanted or not
     */
	 public int process(Buffer inBuf, Buffer outBuf) {
		 	
		 int res = OUTPUT_BUFFER_NOT_FILLED;
		 
		 try {
	        if (inBuf.isEOM()) {
	            outBuf.setLength(0);
	            outBuf.setFormat(outFormat);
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
	        
	        if (newFrame && inLength < IN_BUFFER_MIN_SIZE) {
	            log.warn("[process] Input buffer too small ("
	                    + inLength +"), min="+ IN_BUFFER_MIN_SIZE);
	            outBuf.setDiscard(true);
	            return BUFFER_PROCESSED_FAILED;
	        }
	        
	        if(inLength > IN_BUFFER_MAX_SIZE) {
	        	log.warn("[process] Input buffer too large ("
	                    + inLength +"), max="+ IN_BUFFER_MAX_SIZE);
	            outBuf.setDiscard(true);
	            return BUFFER_PROCESSED_FAILED;
	        }
	        
	        byte[] inData = (byte[]) inBuf.getData();
	        byte[] outData = (byte[]) outBuf.getData();
	        
	        if (outData == null || outData.length < OUT_BUFFER_MAX_SIZE) {
	            outData = new byte[OUT_BUFFER_MAX_SIZE];
	            outBuf.setData(outData);
	        }
	        
	        outBuf.setFormat(outFormat);
	        outBuf.setOffset(0);
	        outBuf.setTimeStamp(inBuf.getTimeStamp());
	        outBuf.setSequenceNumber(seqNo++);
	        
	        //AAC AU-headers-length in bits (2 bytes)
	    	outData[0] = 0x00;
	    	outData[1] = 0x10;
	    	
	    	//AAC AU Header data size (2 bytes)
	    	if (newFrame) {
	    		auSize = inLength;
	    	}
	    	outData[2] = (byte)(auSize>>5);
	    	outData[3] = (byte)((auSize&0x01F)<<3);
        
	        if(inLength > OUT_BUFFER_DATA_SIZE) {
	        	// Copy maximum size of out buffer and fill next ones
	        	if (!safeCopy(inData, inOffset, outData, OUT_BUFFER_HEADER_SIZE, OUT_BUFFER_DATA_SIZE)) {
	        		outBuf.setDiscard(true);
	                newFrame = true;
	                return BUFFER_PROCESSED_FAILED;
	        	}        
	            
	            outBuf.setLength(OUT_BUFFER_MAX_SIZE);
	            
	            // Update input buffers
	            inBuf.setLength(inLength -  OUT_BUFFER_DATA_SIZE);
	            inBuf.setOffset(inOffset + OUT_BUFFER_DATA_SIZE);
	            
	            
	            // No end of frame for this packet
	            outBuf.setFlags(outBuf.getFlags() & ~Buffer.FLAG_RTP_MARKER);
	            newFrame = false;
	            res = INPUT_BUFFER_NOT_CONSUMED;
	            
	        } else {
	        	// Copy remaining buffer and send buffer
	        	if (!safeCopy(inData, inOffset, outData, OUT_BUFFER_HEADER_SIZE, inLength)) {
	        		outBuf.setDiscard(true);
	                newFrame = true;
	                return BUFFER_PROCESSED_FAILED;
	        	}
	        	outBuf.setLength(OUT_BUFFER_HEADER_SIZE + inLength);
	            
	            // End of frame: so set the RTP marker bit
	            outBuf.setFlags(outBuf.getFlags() | Buffer.FLAG_RTP_MARKER);
	            newFrame = true;
	            res = BUFFER_PROCESSED_OK;
	        }
	        
		 } catch (Exception e) {
			 log.error("process exception: ", e);
			 outBuf.setDiscard(true);
             newFrame = true;
             res = BUFFER_PROCESSED_FAILED;
		 }
		 
		 return res;
	 }

	 private boolean safeCopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		 boolean isOk = false;
		 
		 try {
			 if (destPos + length <= dest.length) {
				 System.arraycopy(src, srcPos, dest, destPos, length);
				 isOk = true;
			 }
		 } catch (ArrayIndexOutOfBoundsException e) {
			 log.error("safeCopy", e);
		 }
		 
		 if (!isOk) {
			log.error("safeCopy - error Out of Bound - src.length:" 
					+ src.length 
					+ ", srcPos:" 
					+ srcPos 
					+ ", dest.length" 
					+ dest.length
					+ ", destPos" 
					+ destPos
					+ ", length" 
					+ length);
		 }
		 
		 return isOk;
	 }
}
