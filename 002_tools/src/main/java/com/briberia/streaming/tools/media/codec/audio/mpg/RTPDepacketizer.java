package com.briberia.streaming.tools.media.codec.audio.mpg;

import com.briberia.streaming.tools.media.codec.MTCodec;
import com.briberia.streaming.tools.media.codec.MTCodecControl;
import com.briberia.streaming.tools.media.codec.MTRTPParameters;
import com.sun.media.codec.audio.mpa.MPAHeader;
import com.sun.media.codec.audio.mpa.MPAParse;

import java.awt.Component;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

/**
 * Depacketize RTP MPEG audio
 * 
 */
public class RTPDepacketizer extends MTCodec implements MTRTPParameters {
	
	/** Logger */
	private static final Logger log = Logger.getLogger(RTPDepacketizer.class);
	
    /** Codec name */
	protected static final String PLUGIN_NAME = "MPG Audio Depacketizer";
	
	/** Output format name */
    protected static final String CUSTOM = "mpegaudio";

    /** Input format name */
    protected static final String CUSTOM_RTP = CUSTOM + "/rtp";
    
	/** Identify the type of media that can be processed by this codec. */
    protected static final String MEDIA_TYPE = "StreamingAudio";
	
    // timing information
    protected long startTime = 0, lastUTC = 0, lastTimeStamp = 0;
    /**
     * -1 means no packet has been seen yet. The first packet only records its number, so loss
     * counting starts with the second packet.
     */
    protected int lastSeqNumber = -1;
    
    /**
     * Counts emitted access units, not RTP packets. A packet carrying three frames advances it by
     * three, one per successful copy.
     */
    private int nextOutputSeqNumber = 0;
    
    // decoding and auto re-packing information
    private boolean isNewPacket = true;
    /**
     * Sizes in bytes of the access units found in the current packet. Only the first nextAUCount
     * entries belong to that packet.
     */
    private int[] arrayAUSize = new int[16];
    private int nextAUCount = 0;
    /**
     * Index of the next access unit to emit. It also scales the timestamp offset in
     * fillNextAudioFrame.
     */
    private int nextAUIndex = 0;
    
    // RTP SYNC
    private boolean enableRTPSync = false;
	
    /**
     * Reused for every packet. mpaHeader keeps the values of the last frame parsed, and the
     * timestamp offset reads them.
     */
    private MPAParse mpaParse = new MPAParse();
	private MPAHeader mpaHeader = new MPAHeader();
	
	// Output format
	private AudioFormat outputFormat;

	/** MPEG RTP Depacketizer code. */
	public RTPDepacketizer() {

		setSupportedFormats(CUSTOM_RTP, CUSTOM);
	}

	/** Get the name of the codec plug-in. */
	public String getName() {
		return PLUGIN_NAME;
	}
	
	/**
	 * Set the supported Input and output formats based on
	 * input and output format IDs, number of channels, etc
	 * @param inFormat
	 * @param outFormat
	 */
	@Override
	protected void setSupportedFormats(String inFormat, String outFormat) {
				
		// Set input format.
		supportedInputFormats = new AudioFormat[] {
				
				new AudioFormat(inFormat, 
						48000.0, 16, 2),
				
				new AudioFormat(inFormat, 
						44100.0, 16, 2),
				
				new AudioFormat(inFormat, 
						32000.0, 16, 2) 
		};	
				
		// Set the output formats, number of channels should match the input number of channels
		// Samples rates should match appropriate decoder supported samples rates
		supportedOutputFormats = new AudioFormat[] {

				new AudioFormat(outFormat, 48000.0, 16,
						2),

				new AudioFormat(outFormat, 44100.0, 16,
						2),

				new AudioFormat(outFormat, 32000.0, 16,
						2), 
		};
	}

	/**
	 * Returns the supported output formats for an input format.
	 * Calls getMatchingOutputFormats to compute the Array of supported formats
	 * @param roInFormat - The input format to find out the matching
	 */
	@Override
	public Format[] getSupportedOutputFormats(Format roInFormat) {

		if (roInFormat == null) {
			return supportedOutputFormats;
		}
		// If input format is not an audio format, return no formats
		if (!(roInFormat instanceof AudioFormat)) {
			return new Format[0];
		}

		// Otherwise, return the output formats that matches the input format.
		return getMatchingOutputFormats(roInFormat);
	}

	/**
	 * Computes the matching Output formats based on the input format.
	 * matches sample Rate, numChannels etc
	 * @param in - Input format to find the matching output formats
	 * @return - Array of supported output formats that support the given input format.
	 */
	protected Format[] getMatchingOutputFormats(Format in) {
		
		// Get the attributes from the input format.
		AudioFormat af = (AudioFormat) in;
		
		// Compute the supported output formats
		supportedOutputFormats = new AudioFormat[] { new AudioFormat(
				CUSTOM,
				af.getSampleRate(), 16, af.getChannels(),
				AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED) };
		
		// outputFormat is assigned only here, so output buffers carry it only after output formats
		// have been requested for an input.
		outputFormat = new AudioFormat(CUSTOM,
				af.getSampleRate(), 16, af.getChannels(),
				AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
		
		return supportedOutputFormats;
	}

	/**
	 * Called before processing. No code necessary.
	 * @throws ResourceUnavailableException
	 */
	@Override
	public void open() throws ResourceUnavailableException {}

	/**
	 * @param inputBuffer - A single RTP packet carrying MPEG audio frames.
	 * @param outputBuffer - Output buffer receiving one MPEG audio frame per call
	 */
	public int process(Buffer inputBuffer, Buffer outputBuffer) {
		
		// Continuation of a packet already parsed. The same input buffer comes back because
		// INPUT_BUFFER_NOT_CONSUMED was returned, with its offset and length already moved past
		// the frames emitted so far.
		if (!isNewPacket) {
			
			// This is the second access unit in the RTP packet
			// We need to reset the input buffer length and offset,
			// Data is the original RTP data
			int inLength = inputBuffer.getLength();
			int inputOffset = inputBuffer.getOffset();
			
			// Uses the size recorded when the packet was parsed; the frame is not parsed again.
			int decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer,
					arrayAUSize[nextAUIndex]);
			
			// On a failed copy the rest of the packet is dropped, and the next call is treated as
			// a new packet.
			if (decodeResult == BUFFER_PROCESSED_FAILED) {
				isNewPacket = true;
				return decodeResult;
			}
			else {
				
				// Moves past this frame. Example: sizes 417 and 418 starting at offset 100 leave
				// the next frame at 517.
				inputBuffer.setOffset(inputOffset + arrayAUSize[nextAUIndex]);
				inputBuffer.setLength(inLength - arrayAUSize[nextAUIndex]);
				
				nextAUIndex++;
				// Only the last frame of the packet ends it with BUFFER_PROCESSED_OK.
				if (nextAUIndex < nextAUCount) {
					decodeResult = INPUT_BUFFER_NOT_CONSUMED;
					isNewPacket = false;
				}
				else {
					decodeResult = BUFFER_PROCESSED_OK;
					isNewPacket = true;
				}
				return decodeResult;
			}
		}
		else {
			// New RTP packet, this Buffer can contain several audio blocks
			if (inputBuffer.isEOM()) {
				outputBuffer.setLength(0);
				outputBuffer.setEOM(true);
				return BUFFER_PROCESSED_OK;
			}

			if (inputBuffer.isDiscard()) {
				outputBuffer.setLength(0);
				outputBuffer.setFormat(outFormat);
				outputBuffer.setDiscard(true); // Discard
				return OUTPUT_BUFFER_NOT_FILLED;
			}

			int inLength = inputBuffer.getLength();
			long inTimeStamp = inputBuffer.getTimeStamp();
			int inputOffset = inputBuffer.getOffset();
			int seqNumber = (int) inputBuffer.getSequenceNumber();

			// Clean information about last RTP packet
			nextAUCount = 0;
			nextAUIndex = 0;

			// Is debugging enabled
			boolean debugEnabled = log.isDebugEnabled();
			if (debugEnabled) {

				log
						.debug("process - RTP AUDIO Buffer " + seqNumber
								+ ", size = " + inLength + ", timestamp = "
								+ inTimeStamp 
								+ ", flags = 0x" 
								+ Integer.toHexString(inputBuffer.getFlags()));
			}

			byte[] inData = (byte[]) inputBuffer.getData();

			// The 4-byte header must be present and the stated range must lie inside the array
			// before header bytes 2 and 3 are read.
			if (inLength < 4 || inputOffset < 0
					|| inputOffset + inLength > inData.length) {
				log.error("process - Invalid MPEG audio data");
				return BUFFER_PROCESSED_FAILED;
			}

			// The payload starts with a 4-byte MPEG audio header;
			// bytes 2 and 3 hold the fragment offset
			int fragOffset = ((inData[inputOffset + 2] & 0xFF) << 8)
					+ (inData[inputOffset + 3] & 0xFF);

			// An offset equal to inLength - 4 leaves zero payload bytes, so the loop below does
			// not run.
			if (fragOffset > inLength - 4) {
				log.error("process - Invalid MPEG audio fragment offset " + fragOffset);
				return BUFFER_PROCESSED_FAILED;
			}

			// Update offset
			int startOffset = inputOffset + 4 + fragOffset;
			int position = startOffset;

			// Size of the MPEG audio data following the header
			int mpgDataSize = inLength - (4 + fragOffset);
			
			boolean invalidData = false;
			
			// Process with the contiguous audio blocks
            while (position < (startOffset + mpgDataSize) && !invalidData) 
            {
                int rc = mpaParse.getHeader(mpaHeader, inData, position, startOffset + mpgDataSize - position);
                
                // Only return codes 0 and 1 count as a found header; any other code stops the
                // scan.
                if (rc == 0 || 
                		rc == 1) 
                {
                    // Bits to bytes, e.g. 3344 bits give 418 bytes.
                    int unitSize = mpaHeader.bitsInFrame >> 3;
                  	
                    // A non-positive size would never advance position and the loop would not end.
                    if (unitSize <= 0) {
                    	log.error("process - Invalid MPEG audio frame size");
                    	invalidData = true;
                    }
                    else if (unitSize > startOffset + mpgDataSize - position) {
                    	// A frame running past the payload end is not taken.
                    	break;
                    }
                    else {
                    	// Doubles the capacity, e.g. the 17th frame grows the array from 16 to 32
                    	// entries.
                    	if (nextAUCount >= arrayAUSize.length) {
                    		int[] grownSizes = new int[arrayAUSize.length * 2];
                    		System.arraycopy(arrayAUSize, 0, grownSizes, 0, arrayAUSize.length);
                    		arrayAUSize = grownSizes;
                    	}
                    	arrayAUSize[nextAUCount] = unitSize;
                    	nextAUCount++;
                    	// Frames are taken as back to back.
                    	position += unitSize;
                    }
                } 
                else {
                	log.error("process - Invalid MPEG audio data");
                	invalidData = true;
                }
            }
            
            int decodeResult = BUFFER_PROCESSED_FAILED;
            
            // With several frames, the first is emitted now and INPUT_BUFFER_NOT_CONSUMED makes
            // the caller resubmit the same buffer for the rest.
            if (nextAUCount > 1) {
            	
            	// Set the initial position and use the size of the first Access Unit
            	inputBuffer.setOffset(startOffset);
    			inputBuffer.setLength(mpgDataSize);
    			
    			decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer,
    					arrayAUSize[nextAUIndex]);
    			
    			inputBuffer.setOffset(startOffset + arrayAUSize[nextAUIndex]);
    			inputBuffer.setLength(mpgDataSize - arrayAUSize[nextAUIndex]);
    			
    			nextAUIndex++;
				decodeResult = INPUT_BUFFER_NOT_CONSUMED;
				isNewPacket = false;
            }
            else if (nextAUCount == 1) {
            	// With one frame the packet is finished in this call and isNewPacket stays
            	// true.
            	inputBuffer.setOffset(startOffset);
    			inputBuffer.setLength(mpgDataSize);
            	decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer,
    					arrayAUSize[0]);
            }
			
            // Loss accounting runs once per RTP packet on its first call; continuation calls skip
            // it.
            if (lastSeqNumber == -1)
            {
                lastSeqNumber = seqNumber;
            }
            else 
            {
                // Did we skip any packets ?
                int nextSeqNumber = ((lastSeqNumber + 1) & 0xFFFF);
                // The expected number wraps at 16 bits, so 0 follows 65535.
                if (nextSeqNumber != seqNumber) 
                {
                    // Check for input underruns and ignore them
                    int skippedCount = 0;
                    
                    // Example: last 10, received 13, so next is 11 and 2 packets were skipped.
                    if (seqNumber > nextSeqNumber) 
                    {
                        // Normal case with packet loss
                        skippedCount = seqNumber - nextSeqNumber;
                    }
                    else if (nextSeqNumber - seqNumber > 0x8000)
                    {
                        // Sequence number wrapped past 65535
                        skippedCount = (seqNumber - nextSeqNumber) & 0xFFFF;
                    }     
                    else 
                    {
                    	// It is uncertain to decide what to do, hope is not significant
                        System.out.println("AUDIO packet loss, ERROR"); 
                    }
                       
                    // When neither branch applies, as with a repeated or earlier number, zero is
                    // added.
                    internalCodecControl.addSkippedPackets(skippedCount);
                    
                    System.out.println("AUDIO packet loss, sequence number = " + seqNumber); 
                    System.out.println("AUDIO packet loss, nextSeqNumber   = " + nextSeqNumber); 
                    System.out.println("AUDIO packet loss, lastSeqNumber   = " + lastSeqNumber); 
                    System.out.println("AUDIO packet loss = " + skippedCount); 
                    
                    if (debugEnabled) 
                    {
                        log.debug("process - Buffer " + seqNumber
                                + ", nextSeqNumber = " + nextSeqNumber
                                + ", lastSeqNumber = " + lastSeqNumber
                                + ", skipped = " + skippedCount);
                    }
                }
                
                // Updated even after a gap or a backward step, so the next packet is compared with
                // this one.
                lastSeqNumber = seqNumber;
            }

			return decodeResult;
		}
	}
	
	/**
	 * Copies the next access unit of the RTP payload into the output buffer
	 * @param inputBuffer - A single RTP packet carrying MPEG audio frames.
	 * @param outputBuffer - Output buffer receiving the access unit
	 * @param nextFrameSize - The length of this particular access unit inside the payload of the RTP packet
	 */
	private int fillNextAudioFrame(Buffer inputBuffer, Buffer outputBuffer, int nextFrameSize) {
		
		// Copies only this access unit's size, not the remaining buffer length.
		int inLength = nextFrameSize;
		long inTimeStamp = inputBuffer.getTimeStamp();
		int inputOffset = inputBuffer.getOffset();
		
		AudioFormat audioFormatIn = (AudioFormat) inFormat;
		
		byte[] inData = (byte[]) inputBuffer.getData();
		byte[] outData = (byte[]) outputBuffer.getData();

		// The output array is reused when large enough; otherwise it is replaced by one of exactly
		// the frame size.
		if (outData == null || outData.length < inLength) 
		{
			outData = new byte[inLength];
			outputBuffer.setData(outData);
		}
		
		// Copy the data into output for passing only one access unit
		try {
			// An out-of-range copy is reported as BUFFER_PROCESSED_FAILED instead of propagating
			// the exception.
			System.arraycopy(inData, inputOffset, outData, 0,
					inLength);
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			log.error("fillNextAudioFrame -> Invalid data, out of bound: "
					+ "srcSize=" + inData.length 
					+ ", srcOff=" + inputOffset 
					+ ", dstSize=" + outData.length 
					+ ", cpySize=" + inLength);
			return BUFFER_PROCESSED_FAILED;
		}
		
		// Initialise timing info
		if (startTime == 0) {
			// Taken from the first copied frame. A timestamp of 0 leaves it 0, so a later frame
			// sets it.
			startTime = inputBuffer.getTimeStamp();
		}
		
		lastUTC = System.currentTimeMillis();
		lastTimeStamp = inTimeStamp;

		outputBuffer.setFormat(outputFormat);
		outputBuffer.setLength(inLength);
		outputBuffer.setOffset(0);
		long nextTimeStamp = inputBuffer.getTimeStamp();
		
		// Non-positive timestamps are passed through without a per-frame offset.
		if (nextTimeStamp > 0) {
			// Shifts each later frame by its position in the packet, in nanoseconds. Example: 1152
			// samples at 48000 Hz with index 1 gives 24,000,000 ns. The long cast keeps the
			// product from overflowing int.
			long nextTimeStampOffset = ((long) nextAUIndex * mpaHeader.nSamples * 1000L * 1000L * 1000L) / mpaHeader.samplingRate;
			outputBuffer.setTimeStamp(nextTimeStamp + nextTimeStampOffset);
		}
		else {
			outputBuffer.setTimeStamp(nextTimeStamp);
		}
		
		setOutputBufferFlags(inputBuffer, outputBuffer);
		outputBuffer.setSequenceNumber(nextOutputSeqNumber);
		nextOutputSeqNumber++;
		
		return BUFFER_PROCESSED_OK;
	}
	
	/**
	 * Sets the output buffer flags
	 */
	private void setOutputBufferFlags(Buffer inBuf, Buffer outBuf)
	{
	    // With sync on, the input flags are copied unchanged.
	    if (enableRTPSync) {
	    	outBuf.setFlags(inBuf.getFlags());
        }
        else {
        	int flags = inBuf.getFlags();
        	
        	// Clear RTP time flag bit
            flags &= ~0x1000;
            
            // Mark the frame as no drop and no wait
            flags |= 0x60;
            
            outBuf.setFlags(flags);
        }
	}
	
	/**
	 * RTP parameters are accepted and ignored.
	 */
	public void setRTPParam(String paramType, String paramContent) {}
	
	/**
	 * Enables or disables RTP SYNC support (default is false)
	 * @param isEnabled True if enabled, false in otherwise
	 * @see {@link MTRTPParameters}
	 */
	public void setRTPSync(boolean isEnabled) {
		this.enableRTPSync = isEnabled;
		
		if (isEnabled)
							log.debug("setRTPSync - SYNC IS TRUE");	
		else
							log.debug("setRTPSync - SYNC IS FALSE");	
	}

	// ---------------------------------------------------------------------------
	// --------------------- QOS Features and Support ----------------------------
	// ---------------------------------------------------------------------------

	/**
	 * Used internally to track RTP packet loss
	 * @see {@link MTCodecControl}
	 */
	class InternalCodecControl implements MTCodecControl 
	{
		private int totalPacketLostCount = 0;
		
		public void addSkippedPackets(int skippedCount)
		{
			totalPacketLostCount += skippedCount;
		}
		
		public int getSkippedPacketCount() 
		{
			return totalPacketLostCount;
		}
		
		public Component getControlComponent() {
			return null;
		}

		public String getMediaType() {
			return MEDIA_TYPE;
		}

		public String getCodecFormat() {
			return CUSTOM_RTP;
		}
	}
	
	protected InternalCodecControl internalCodecControl = new InternalCodecControl();
	
	/**
	 * @see {@link #internalCodecControl}
	 */
	@Override
	public Object[] getControls()
	{
		Object[] superCtrl = super.getControls();
		int superLength = superCtrl.length;
		
		// Returns the superclass controls, followed by the loss counter and this codec, which
		// implements MTRTPParameters.
		Object[] controlsToGive = new Object[superLength + 2];
	    System.arraycopy(superCtrl, 0, controlsToGive, 0, superLength);
	    controlsToGive[superLength] = internalCodecControl;
	    controlsToGive[superLength + 1] = this;
	    
		return controlsToGive;
	}

	public Component getControlComponent() {
		return null;
	}
}
