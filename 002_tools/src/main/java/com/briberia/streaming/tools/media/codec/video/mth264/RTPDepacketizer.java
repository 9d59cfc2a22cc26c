package com.briberia.streaming.tools.media.codec.video.mth264;

import com.briberia.icontrol.tools.Base64;
import com.briberia.streaming.tools.media.codec.MTCodec;
import com.briberia.streaming.tools.media.codec.MTCodecControl;
import com.briberia.streaming.tools.media.codec.MTRTPParameters;

import java.awt.Component;
import java.util.List;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

import org.apache.log4j.Logger;

/**
 *
 * Specific codec depacketizer for H264 requirement.
 *
 */

public class RTPDepacketizer extends MTCodec implements MTRTPParameters {

	private static final Logger log = Logger.getLogger(RTPDepacketizer.class);


	protected static final String PLUGIN_NAME ="RTP/H264 Standard Depacketizer";

	protected static final String CUSTOM = "H264/MULTIFRAMES";
	protected static final String CUSTOM_RTP = "H264/RTP";

	protected static final String MEDIA_TYPE = "StreamingVideo";

	 /** Constants relating to RTP payload headers **/
	private static final int RTP_PAYLOAD_HEADER_SIZE = 12;
	private boolean  NAL_SKIP_ENABLED = true;

	/**
	 * If NAL_SKIP_ENABLED is true, this is used to keep corrupt NAL units
	 * of type code 5 and 7 (I-Frames and Sequence Parameters) and skip
	 * only the others, so that part of the video is displayed okay.
	 */
	private boolean  NAL_SKIP_PRESERVE_REF = false;

	private int lastSeqNumber = -1;
	private int nextNALSeqNumber = 0;

	private boolean  isFirstFrameDetected = false;
	private boolean  isNewData = true;
	private boolean  isAggregatedData = false;
	// H264 RTP implementation do not use clock marker, so it is set at 1.
	private static int  RTP_CLOCK_FREQ = 1;
	private boolean  enableRTPSync = false;

	/**
	 * Static NAL units (SPS/PPS) received as RTP parameters.
	 */
	private List vectorStaticNALs = new Vector();
	
	public RTPDepacketizer(){
		super();
		Packetizer.IN_BUFFER_VERSION_NUMBER = 0;

		setSupportedFormats(CUSTOM_RTP, CUSTOM);
	}

	public String getName() {
		return PLUGIN_NAME;
	}

	/**
	 * Default output buffer size.
	 */
	protected int outputBufSize = 65536;
	protected InternalCodecControl internalCodecControl = new InternalCodecControl();
	private NALUData nextNALUdata = new NALUData(65536);

	public void open() throws ResourceUnavailableException {
		isFirstFrameDetected = false;
		nextNALUdata.reset();
		lastSeqNumber = -1;
	}

	/**
	 * Whenever an incoming buffer comes through, it must return a buffer.
	 * It can also be a drop buffer for a no-ops.
	 */
	public int process(Buffer inBuf, Buffer outBuf) {
		if (!isNewData) {
			if (isAggregatedData) {
				return fillNextAggregatedNAL(inBuf, outBuf);
			}
			if (vectorStaticNALs.size() > 0 && nextNALUdata.size() > 0) {
				isNewData = true;
				if (!fillNextOutputNAL(inBuf, outBuf)) {
					outBuf.setDiscard(true);
					return BUFFER_PROCESSED_FAILED;
				}
				return BUFFER_PROCESSED_OK;
			}
		}

        // Check input & output buffer size.
        // Allocate new output buffer data if necessary.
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

        // TODO CHECK SEQUENCE NUMBER, TIMESTAMP (FOR SYNC), AND MARKER (END/START OF FRAME)

        int inLength = inBuf.getLength();
        int inOffset = inBuf.getOffset();

        long inTimeStamp = inBuf.getTimeStamp();
        int seqNumber = (int) inBuf.getSequenceNumber();
        
        if (log.isDebugEnabled()) {
	        log.debug("RTP VIDEO Buffer "+inBuf.getSequenceNumber()+", size = "+inLength+
	        		", timestamp = "+inTimeStamp+
	        		", flags = 0x"+Integer.toHexString(inBuf.getFlags()));
        }

        if (inOffset < RTP_PAYLOAD_HEADER_SIZE) {
            log.error("RTP VIDEO Input buffer too small ("+inLength+"), min="+RTP_PAYLOAD_HEADER_SIZE);
            lastSeqNumber = seqNumber;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }

        // First byte of the payload is the NALU, and get the first 5
        // bits which is the type code
        byte[] inData = (byte[]) inBuf.getData();

        byte NALTypeOctet = inData[inOffset];
        byte NALTypeCode = (byte) (NALTypeOctet & 0x1f);
        byte newNALTypeOctet;
        byte[] outData;

        log.debug("RTP VIDEO Buffer "+seqNumber+", Length = "+inLength+", NAL CODE = "+NALTypeCode);

        int nextSeqNumber, nextPacketSize;
        boolean isLastFragment, isFirstFragment;

        byte FUHeader;
        int FUPayload;
        switch (NALTypeCode) {

        case 0:
        	log.debug("RTP VIDEO CODE 0, IGNORE!");
            lastSeqNumber = seqNumber;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;

            // Single Time Aggregation Packet STAP-A
        case 24:
        	log.debug("RTP VIDEO AGGREGATION STAP-A");
            // Output buffer will set first NAL packet, and allow other NALs to be read from input buffer.
            // TODO SKIP 2 BYTES CORRECTLY
            int firstNALsize = 0;
            if (inLength >= 3) {
                firstNALsize = (inData[inOffset+1] & 0xFF) << 8;
                firstNALsize += (inData[inOffset+2] & 0xFF);
            }
            if (firstNALsize == 0 || inLength < firstNALsize+3) {
                log.warn("RTP VIDEO STAP-A START, INPUT SIZE IS INVALID, SKIPPING");
                lastSeqNumber = seqNumber;
                outBuf.setDiscard(true);
                return BUFFER_PROCESSED_FAILED;
            }
            outData = (byte[]) outBuf.getData();
            if (outData == null || outData.length < firstNALsize+4) {
                outData = new byte[firstNALsize+4];
                outBuf.setData(outData);
            }
            outData[0] = 0;
            outData[1] = 0;
            outData[2] = 0;
            outData[3] = 1;
            System.arraycopy(inData, inOffset+3, outData, 4, firstNALsize);
            // Update NAL unit information
            NALTypeOctet = outData[4];
            NALTypeCode = (byte)(NALTypeOctet & 0x1f);

            outBuf.setLength(firstNALsize+4);
            outBuf.setOffset(0);
            setOutputBufferFlags(inBuf, outBuf);
            outBuf.setTimeStamp(inBuf.getTimeStamp()/RTP_CLOCK_FREQ);

            log.debug("RTP VIDEO STAP-A STARTING, NALU SIZE: "+outBuf.getLength()+
            		", NALU CODE: "+Integer.toHexString(NALTypeCode));

            inBuf.setOffset(inOffset+3+firstNALsize);
            inBuf.setLength(inLength-3-firstNALsize);
            lastSeqNumber = seqNumber;

            if (!isFirstFrameDetected) {
            	if (vectorStaticNALs.size() > 0 && NALTypeCode == 5) {
            		// I-FRAME
            		log.debug("RTP VIDEO FIRST FRAME DETECTED - STATIC NAL");
            		isFirstFrameDetected = true;
            	} else if (NALTypeCode == 7) {
            		log.debug("RTP VIDEO FIRST FRAME DETECTED");
                    // Sequence Parameters
                    isFirstFrameDetected = true;
            	}
            }

            if (!isFirstFrameDetected) {
            	log.debug("RTP VIDEO NO FRAME DETECTED YET, DROPPING DATA");
                outBuf.setDiscard(true);
                return BUFFER_PROCESSED_FAILED;
            }

            outBuf.setSequenceNumber(nextNALSeqNumber);
            nextNALSeqNumber++;
            isNewData = false;
            isAggregatedData = true;

            return INPUT_BUFFER_NOT_CONSUMED;

        case 25:
            // Single Time Aggregation Packet STAP-B
            log.warn("RTP VIDEO AGGREGATION STAP-B not supported yet");
            lastSeqNumber = seqNumber;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;

        case 26:
            // Multi Time Aggregation Packet MTAP16
            // TODO Support this
            log.warn("RTP VIDEO AGGREGATION MTAP16 not supported yet");
            lastSeqNumber = seqNumber;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;

        case 27:
            // Multi Time Aggregation Packet MTAP24
            // TODO Support this
            log.warn("RTP VIDEO AGGREGATION MTAP24 not supported yet");
            lastSeqNumber = seqNumber;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;

        case 28:
            // Fragmentation Unit FU-A
            // Get the second byte (FU header)
            // The NAL unit is built up from multiple input buffers and
            // is only output once the fragment with the end flag arrives.
            FUHeader = inData[inOffset+1];
            isFirstFragment = ((FUHeader & (1<<7)) == (1<<7));
            isLastFragment = ((FUHeader & (1<<6)) == (1<<6));
            // NOTE - Don't need to check FUHeader reserved (& (1<<5)) == 0)

            // FU_Payload will skip the FUHeader
            FUPayload = inLength - 2;

            if (isFirstFragment) {
            	assert(!isLastFragment);
            	// Reset the output buffer and just add the fragment to it.
            	nextNALUdata.reset();
                // Rebuild the NAL header from the 3 MSb of the FU indicator
                // and the NAL type in the 5 LSb of the FU header.
                NALTypeCode = (byte) (FUHeader & 0x1F);
                newNALTypeOctet = (byte) ((NALTypeOctet & 0xE0) + NALTypeCode);
                nextNALUdata.write(newNALTypeOctet);
                // Start adding data at inOffset+2
                nextNALUdata.write(inData, inOffset+2, FUPayload);
                log.debug("RTP VIDEO FU-A STARTING, FUPayload = "+FUPayload+", NALU SIZE: "+nextNALUdata.size()+
	        			", NALU CODE: "+Integer.toHexString(NALTypeCode));
                lastSeqNumber = seqNumber;
                outBuf.setDiscard(true);
                return OUTPUT_BUFFER_NOT_FILLED;

            } else if (isLastFragment) {
                // If the output buffer is empty that means we missed the first set of fragments
                if (nextNALUdata.size() > 0) {
                    // Without its first fragment the unit is dropped like one with lost packets.
                    if (nextNALUdata.size() == nextNALUdata.NALU_START_CODE_POSITION)
                        nextNALUdata.hasDiscontinuity = true;
                    // Add the last fragment; the output buffer is filled below.
                    nextNALUdata.write(inData, inOffset+2, FUPayload);
                    NALTypeCode = (byte) nextNALUdata.getTypeCode();
                    
                	log.debug("RTP VIDEO FU-A ENDING, FUPayload = "+FUPayload+", NALU SIZE: "+nextNALUdata.size()+
    	        			", NALU CODE: "+Integer.toHexString(NALTypeCode));
                    if (lastSeqNumber > 0) {
                        // Check for packet loss
                        nextSeqNumber = (lastSeqNumber+1) & 0xFFFF;
                        if (nextSeqNumber != seqNumber) {
                            // Only if the packet range is at most 10, include it
                            // in the count.  Else count the jump as a single loss.
                            nextNALUdata.hasDiscontinuity = true;
                            if (seqNumber > nextSeqNumber) {
                                int skipCount = seqNumber - nextSeqNumber;
                                if (skipCount <= 10) {
                                    nextNALUdata.skipCount+= skipCount;
                                } else {
                                	nextNALUdata.skipCount++;
                                }
                            } else if (nextSeqNumber - seqNumber > 0x8000) {
                                int skipCount = (seqNumber - nextSeqNumber) & 0xFFFF;
                                nextNALUdata.skipCount += (skipCount <= 10) ? skipCount : 1;
                            }
                        }
                    }
                    lastSeqNumber = seqNumber;
                } else {
                	log.debug("RTP VIDEO FU-A ENDING BUT DISCARDED, NO NALU STARTED YET!");
                    lastSeqNumber = seqNumber;
                    outBuf.setDiscard(true);
                    return BUFFER_PROCESSED_FAILED;
                }

            } else {
                // If the output buffer is empty that means we missed the first set of fragments
                if (nextNALUdata.size() > 0) {
                    // Without its first fragment the unit is dropped like one with lost packets.
                    if (nextNALUdata.size() == nextNALUdata.NALU_START_CODE_POSITION)
                        nextNALUdata.hasDiscontinuity = true;
                    // Add the next fragment to the output buffer
                    nextNALUdata.write(inData, inOffset+2, FUPayload);
                	log.debug("RTP VIDEO FU-A CONTINUE, FUPayload = "+FUPayload+", NALU SIZE: "+nextNALUdata.size());
                    // Check packet loss
                    if (lastSeqNumber > 0) {
                        nextSeqNumber = (lastSeqNumber+1) & 0xFFFF;
                        if (nextSeqNumber != seqNumber) {
                            // Only if the packet range is at most 10, include it
                            // in the count.  Else count the jump as a single loss.
                            nextNALUdata.hasDiscontinuity = true;
                            if (seqNumber > nextSeqNumber) {
                                int skipCount = seqNumber - nextSeqNumber;
                                if (skipCount <= 10) {
                                    nextNALUdata.skipCount+= skipCount;
                                } else {
                                	nextNALUdata.skipCount++;
                                }
                            } else if (nextSeqNumber - seqNumber > 0x8000) {
                                int skipCount = (seqNumber - nextSeqNumber) & 0xFFFF;
                                nextNALUdata.skipCount += (skipCount <= 10) ? skipCount : 1;
                            }
                        }
                    }

                    lastSeqNumber = seqNumber;
                    outBuf.setDiscard(true);
                    return OUTPUT_BUFFER_NOT_FILLED;
                } else {
                	log.debug("RTP VIDEO FU-A CONTINUE BUT DISCARDED, NO NALU STARTED YET!");
                    lastSeqNumber = seqNumber;
                    outBuf.setDiscard(true);
                    return BUFFER_PROCESSED_FAILED;
                }
            } // End last fragment handling

            break; // End case 28;

        case 29:
            // Fragmentation Unit FU-B
            log.warn("RTP VIDEO FU-B not supported yet");
            lastSeqNumber = seqNumber;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;

        default:
            // Single RBSP NAL unit packet
            // Copy the whole payload after the NAL unit start code.
            nextNALUdata.reset();
            nextNALUdata.write(inData, inOffset, inLength);
        	log.debug("RTP VIDEO SINGLE NAL UNIT PACKET PAYLOAD, NALU SIZE: "+nextNALUdata.size());
            break;
            
        } // End switch

        if (!isFirstFrameDetected) {
        	if (vectorStaticNALs.size() > 0 && NALTypeCode == 5) {
        		// I-FRAME
        		log.debug("RTP VIDEO FIRST FRAME DETECTED - STATIC NAL");
        		isFirstFrameDetected = true;
        	} else if (NALTypeCode == 7) {
        		log.debug("RTP VIDEO FIRST FRAME DETECTED");
                // Sequence Parameters
                isFirstFrameDetected = true;
                // Always clear the static NAL units on the first sequence parameters
                vectorStaticNALs.clear();
        	}
        }

        if (!isFirstFrameDetected) {
        	log.debug("RTP VIDEO NO FRAME DETECTED YET, DROPPING DATA");
            lastSeqNumber = seqNumber;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }

        // Before an I-frame, send the static NAL units as a single output buffer.
        outData = (byte[]) outBuf.getData();
        if (vectorStaticNALs.size() > 0 && NALTypeCode == 5) {
        	nextPacketSize = 0;
            for(int i = 0; i < vectorStaticNALs.size(); i++) {
            	nextPacketSize += ((NALUData)vectorStaticNALs.get(i)).size();
            }
            // Create a new byte array of the size of the static NALs.
            if (outData == null || outData.length < nextPacketSize) {
                outData = new byte[nextPacketSize];
                outBuf.setData(outData);
            }
            int nextOutputOffset = 0;
            for(int i = 0; i < vectorStaticNALs.size(); i++) {
            	NALUData nextStaticNAL = ((NALUData)vectorStaticNALs.get(i));
            	System.arraycopy(nextStaticNAL.data(), 0, outData, nextOutputOffset, nextStaticNAL.size());
                nextOutputOffset += nextStaticNAL.size();
            }
        	log.debug("RTP VIDEO NEXT STATIC NALU DATA, SIZE = "+nextPacketSize);
            outBuf.setLength(nextPacketSize);
            outBuf.setOffset(0);
            setOutputBufferFlags(inBuf, outBuf);
            outBuf.setTimeStamp(inBuf.getTimeStamp()/RTP_CLOCK_FREQ);
            outBuf.setSequenceNumber(nextNALSeqNumber);
            nextNALSeqNumber++;
            isNewData = false;

            return INPUT_BUFFER_NOT_CONSUMED;	// Reuse the same input buffer to output the next NALU
        }

        if (!fillNextOutputNAL(inBuf, outBuf)) {
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }

        return BUFFER_PROCESSED_OK;
	}

	/**
	 * Set the output buffer flags.
	 */
    private void setOutputBufferFlags(Buffer inBuf, Buffer outBuf) {
        if (enableRTPSync) {
        	outBuf.setFlags(inBuf.getFlags());
        } else {
	        // Do not rely on RTP time stamps for synchronization.
		    int flags = inBuf.getFlags() & ~Buffer.FLAG_RTP_TIME;
		    // Mark the buffer as not to be waited for nor synchronized
		    flags = flags | (1<<6);
		    flags = flags | Buffer.FLAG_NO_SYNC;
		    outBuf.setFlags(flags);
        }
    }

    private boolean fillNextOutputNAL(Buffer inBuf, Buffer outBuf) {
        if (nextNALUdata.size() == 0) {
            return false;
        }

        byte[] outData = (byte[]) outBuf.getData();
        if (outData == null || outData.length < nextNALUdata.size()) {
            outData = new byte[nextNALUdata.size()];
            outBuf.setData(outData);
        }
        byte[] nextNALUbytes = nextNALUdata.data();
        System.arraycopy(nextNALUbytes, 0, outData, 0, nextNALUdata.size());
        log.debug("RTP VIDEO NEXT NALU: CODE = "+nextNALUdata.getTypeCode()+", SIZE = "+nextNALUdata.size());
        if (nextNALUdata.hasDiscontinuity) {
        	System.out.println("H.264/RTP incomplete NAL packet, lost count = "+nextNALUdata.skipCount);
            // Add this value to the total skipped count
            internalCodecControl.addSkippedPackets( nextNALUdata.skipCount );
            // Skip this corrupt NALU if it is allowed
            if (NAL_SKIP_ENABLED) {
                if (NAL_SKIP_PRESERVE_REF) {
                    if (nextNALUdata.getTypeCode() != 5 && nextNALUdata.getTypeCode() != 7) {
                        return false;
                    }
                } else {
                	// Wait for the next I-frame or sequence parameters
               	 	if (nextNALUdata.getTypeCode() != 5 && nextNALUdata.getTypeCode() != 7) {
                   	 	isFirstFrameDetected = false;
                    }
               	return false;
                }
            }
        }

        outBuf.setLength(nextNALUdata.size());
        outBuf.setOffset(0);
        setOutputBufferFlags(inBuf, outBuf);
        outBuf.setTimeStamp(inBuf.getTimeStamp()/RTP_CLOCK_FREQ);
        outBuf.setSequenceNumber(nextNALSeqNumber);
        nextNALUdata.reset();
        nextNALSeqNumber++;

        int seqNumber = (int) inBuf.getSequenceNumber();
        if (lastSeqNumber == -1 || lastSeqNumber == seqNumber) {
            lastSeqNumber = seqNumber;

        } else {
            // Check for packet loss
            int nextSeqNumber = (lastSeqNumber+1) & 0xFFFF;
            if (nextSeqNumber != seqNumber) {
                int skippedCount = 0;
                if (seqNumber > nextSeqNumber) {
                    skippedCount = seqNumber - nextSeqNumber;
                } else if (nextSeqNumber - seqNumber > 0x8000) {
                	skippedCount = (seqNumber - nextSeqNumber) & 0xFFFF;
                }

                if (skippedCount > 0) {
                    // Add this value to the total skipped count
                    internalCodecControl.addSkippedPackets(skippedCount);
                	System.out.println("H.264/RTP packet loss, sequence number = "+seqNumber);
                	System.out.println("H.264/RTP packet loss, nextSeqNumber   = "+nextSeqNumber);
                	System.out.println("H.264/RTP packet loss, lastSeqNumber   = "+lastSeqNumber);
                	System.out.println("H.264/RTP packet loss = "+skippedCount);
                	
                    log.debug("Buffer "+seqNumber+", nextSeqNumber = "+nextSeqNumber+
                    		", lastSeqNumber = "+lastSeqNumber+", skipped = "+skippedCount );
                }
            }
            lastSeqNumber = seqNumber;
        }

        return true;
    }

    /**
     * Read from the next offset until end of the data.
     */
    private int fillNextAggregatedNAL(Buffer inBuf, Buffer outBuf) {
        // Read the next NAL packet size, and read that many bytes into the outBuf.
        int inLength = inBuf.getLength();
        int inOffset = inBuf.getOffset();
        byte[] inData = (byte[]) inBuf.getData();
        int nextNALsize = 0;
        if (inLength >= 2) {
            nextNALsize = (inData[inOffset] & 0xFF) << 8;
            nextNALsize+= (inData[inOffset+1] & 0xFF);
        }

        if (nextNALsize == 0 || inLength < nextNALsize+2) {
            log.warn("RTP VIDEO STAP-A END, INPUT SIZE IS INVALID, SKIPPING");
            outBuf.setDiscard(true);
            isAggregatedData = false;
            isNewData = true;
            return BUFFER_PROCESSED_FAILED;
        }

        byte[] outData = (byte[]) outBuf.getData();
        if (outData == null || outData.length < nextNALsize+4) {
            outData = new byte[nextNALsize+4];
            outBuf.setData(outData);
        }

        outData[0] = 0;
        outData[1] = 0;
        outData[2] = 0;
        outData[3] = 1;
        System.arraycopy(inData, inOffset+2, outData, 4, nextNALsize);
        // Update NAL unit information
        byte NALTypeOctet = outData[4];
        byte NALTypeCode = (byte)(NALTypeOctet & 0x1f);

        outBuf.setLength(nextNALsize+4);
        outBuf.setOffset(0);
        setOutputBufferFlags(inBuf, outBuf);
        outBuf.setTimeStamp(inBuf.getTimeStamp()/RTP_CLOCK_FREQ);
        // TODO ? set marker according to number of fragment and sequence parameters

        int nextRemainingSize = inLength - (2 + nextNALsize);
        if (nextRemainingSize > 0) {
            log.debug("RTP VIDEO STAP-A CONTINUE, NALU SIZE: "+outBuf.getLength()+
            		", NALU CODE: "+Integer.toHexString(NALTypeCode));
            // Move the pointer past our read buffer
            inBuf.setOffset(inOffset+2 + nextNALsize);
            inBuf.setLength(inLength - 2 - nextNALsize);
            return INPUT_BUFFER_NOT_CONSUMED;
        }

        log.debug("RTP VIDEO STAP-A END, NALU SIZE: "+outBuf.getLength()+
        		", NALU CODE: "+Integer.toHexString(NALTypeCode));
        isAggregatedData = false;
        isNewData = true;
        return BUFFER_PROCESSED_OK;
    }

    /**
     * Internal class so the information can be sent back to the callee.
     */
    class InternalCodecControl implements MTCodecControl {
        private int totalPacketLostCount = 0;

        public void addSkippedPackets(int skippedCount) {
            totalPacketLostCount+= skippedCount;
        }

        public int getSkippedPacketCount() {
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

    /**
     * Return all controls on this class. Since its pretty small
     * just adding the controls here.
     */
    public Object[] getControls() {
        // Get any controls from base class.
        Object[] superCtrl = super.getControls();
        int superLength = superCtrl.length;
        // We'll return this class as well as the internal control
        Object[] ctrlToReturn = new Object[superLength+2];
        // copy base class controls
        System.arraycopy(superCtrl, 0, ctrlToReturn, 0, superLength);
        ctrlToReturn[superLength] = internalCodecControl;
        ctrlToReturn[superLength+1] = this;
        return ctrlToReturn;
    }

    class NALUData {
    	private final int NALU_START_CODE_POSITION = 4;
    	private byte[] nextNALUdata;
    	private int nextNALUpos = NALU_START_CODE_POSITION;
        private boolean hasDiscontinuity = false;
        private int skipCount = 0;

        NALUData(int in_dataSize) {
        	nextNALUdata = new byte[in_dataSize];
        	nextNALUdata[0] = 0x00;
        	nextNALUdata[1] = 0x00;
        	nextNALUdata[2] = 0x00;
        	nextNALUdata[3] = 0x01;
        	nextNALUdata[NALU_START_CODE_POSITION] = 0x00;
        }

        public byte[] data() {
            return nextNALUdata;
        }

        public void reset() {
        	nextNALUpos = NALU_START_CODE_POSITION;
        	nextNALUdata[NALU_START_CODE_POSITION] = 0x00;
            hasDiscontinuity = false;
            skipCount = 0;
        }

        public int capacity() {
            return nextNALUdata.length;
        }

        public int size() {
            return nextNALUpos;
        }

        public int getTypeCode() {
            return (nextNALUdata[NALU_START_CODE_POSITION] & 0x1F);
        }

        public void write(byte in_byteData) {
            if (nextNALUpos+1 >= nextNALUdata.length) {
                // Increase the size of the array and copy it into the new one
                int newSize = (nextNALUpos+1) * 2;
                byte[] newNALU = new byte[newSize];
                if (nextNALUpos > NALU_START_CODE_POSITION) {
                    System.arraycopy(nextNALUdata, 0, newNALU, 0, nextNALUpos);
                }
                nextNALUdata = newNALU;
            }

            nextNALUdata[nextNALUpos] = in_byteData;
            nextNALUpos++;
        }

        public void write(byte[] in_dataSrc, int in_dataSrcOff, int in_dataLength) {
            if (nextNALUpos+in_dataLength >= nextNALUdata.length) {
                // Increase the size of the array and copy it into the new one
                int newSize = (nextNALUpos+in_dataLength) * 2;
                byte[] newNALU = new byte[newSize];
                if (nextNALUpos > NALU_START_CODE_POSITION) {
                    System.arraycopy(nextNALUdata, 0, newNALU, 0, nextNALUpos);
                }
                nextNALUdata = newNALU;
            }

            System.arraycopy(in_dataSrc, in_dataSrcOff, nextNALUdata, nextNALUpos, in_dataLength);
            nextNALUpos += in_dataLength;
        }
    }

	public void setRTPParam(String paramType, String paramContent) {

    	if(log.isDebugEnabled()) {
            log.debug("setRTPParam - " + paramType +'='+ paramContent);
    	}
	    String resultContent[], paramTypeValues[] = { "sprop-parameter-sets" };
	    boolean matchesParamTypes = false;

	    if (paramType.matches(paramTypeValues[0])) {
	        matchesParamTypes = true;
	    }

	    if (!matchesParamTypes || paramContent.length() <= 0) {
	        return;
	    }

	    resultContent = paramContent.split(",");
        NALUData staticNAL;
        byte[] nextContent;
	    for(int x=0; x < resultContent.length; x++) {
    		// Each entry is a Base64 encoded SPS/PPS, kept to be sent
    		// ahead of the next I-frame.
	        staticNAL = new NALUData(65536);
	        nextContent = Base64.decode(resultContent[x]);
            staticNAL.write(nextContent, 0, nextContent.length);
    		vectorStaticNALs.add(staticNAL);
	    }
	}

	public void setRTPSync(boolean isEnabled) {
		this.enableRTPSync = isEnabled;
    	if (enableRTPSync) {
    		log.debug("setRTPSync - SYNC IS TRUE");
    	} else {
    		log.debug("setRTPSync - SYNC IS FALSE");
    	}
	}

    public Component getControlComponent() {
        return null;
    }

}
