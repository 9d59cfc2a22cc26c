package com.briberia.streaming.tools.media.codec.video.mtmpeg4;

import com.briberia.streaming.tools.media.codec.MTAVDelayControl;
import com.briberia.streaming.tools.media.codec.MTAVDelayControlPanel;
import com.briberia.streaming.tools.media.codec.MTBufferDelay;
import com.briberia.streaming.tools.media.codec.MTCodec;
import com.briberia.streaming.tools.media.codec.MTCodecControl;

import java.awt.Component;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

import org.apache.log4j.Logger;

/**
 * Reassembles RTP payloads into whole frames. Each payload is appended to nextData, and a frame is
 * emitted only when the next packet that opens with a start code arrives, so output runs one frame
 * behind input.
 */
public class RTPDepacketizer extends MTCodec {
	
	private static final Logger log = Logger.getLogger(RTPDepacketizer.class);
	
	// plugin name
	protected final static String PLUGIN_NAME = "MT MPEG4 Depacketizer";
	
	// custom interface
	protected final static String CUSTOM = "MVC3";
	protected final static String CUSTOM_RTP = CUSTOM + "/RTP";
	protected final static String MEDIA_TYPE = "StreamingVideo";
	
	// private member for mpeg4 packet re-order
	private int lastSeqNumber = -1;
	
	protected long startTime = 0l;
	protected long processedCount  = 0l;

	/**
	 * Largest frame that can be gathered, 256 KiB. A frame that would grow past it is dropped, and
	 * assembly restarts at the next packet opening with 00 00 01 B0.
	 */
	public static final int IN_BUFFER_MAX_SIZE = 262144;

	/**
	 * Default constructor
	 * 
	 */
	public RTPDepacketizer() {
		
		// add the supported format
		setSupportedFormats(CUSTOM_RTP, CUSTOM);
		
	}
	
	/**
	 * Get the plugin name.
	 * 
	 * @return The plugin name as String.
	 */
	public String getName() {
		return PLUGIN_NAME;
	}
	
	private boolean isFirstFrameDetected = false;
	private byte nextData[] = new byte[IN_BUFFER_MAX_SIZE];
	private int nextDataSize = 0;
	private long bufferSequence = 0l;
	private int nextFlags = 0;
	private long nextTimestamp = 0l;
	private long avAdjustmentInMs = 0l;
	
	private InternalCodecControl internalCodecControl = new InternalCodecControl();
	private MTAVDelayControlImpl avDelayControl = new MTAVDelayControlImpl();
	private MTBufferDelay bufferDelay;
	private Object syncBufferDelay = new Object();
	
	@Override
	public void open()
	throws ResourceUnavailableException {
		isFirstFrameDetected = false;
		nextDataSize = 0;
		lastSeqNumber = -1;
	}	

	/**
	 * Main process method
	 */
	public int process(Buffer inBuf, Buffer outBuf) {
		
		// Check for skip buffers.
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
			
		// A buffer held back by the delay is returned before any input is read.
		// INPUT_BUFFER_NOT_CONSUMED makes the caller pass the same input again, so that input is
		// parsed on a later call.
		synchronized (syncBufferDelay) {
			if (avAdjustmentInMs > 0 && bufferDelay != null) {
				if (bufferDelay.remove(outBuf)) {
					log.debug("VIDEO Buffer - Get pending buffered output,    seq = " + outBuf.getSequenceNumber() + 
							" timestamp = " + (outBuf.getTimeStamp() / 1000000) + 
							", length = " + outBuf.getLength() + 
							", pool = " + bufferDelay.poolSize());
					processedCount++;
					return INPUT_BUFFER_NOT_CONSUMED;
				}
			}
		}
		
		// retrieve necessary input fields
		Buffer nextBuffer = inBuf;
		int inLength = nextBuffer.getLength();
		int inOffset = nextBuffer.getOffset();
		long inTimeStamp = nextBuffer.getTimeStamp();
		byte[] inData = (byte[])nextBuffer.getData();
		byte[] outData = (byte[]) outBuf.getData();
		
		// make sure the input buffer holds the announced data
		if (inData == null || inOffset < 0 || inLength <= 0 || inLength > inData.length - inOffset) {
			log.error("[process] Input buffer has invalid offset or length");
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		
		// examine the type of the packet
		int payloadHeaderSize = getPayloadHeaderLength(inData, inOffset);
		// A header longer than the packet would give a negative payload size.
		if (payloadHeaderSize > inLength) {
			log.error("[process] Input buffer too small for payload header, length = " + inLength);
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		int startOffset = inOffset + payloadHeaderSize;
		int payloadSize = inLength - payloadHeaderSize;
		
		boolean isNewFrame = false;
		if (!isFirstFrameDetected) {
			// search for the first I-Frame
			if ((payloadSize >= 4) && (inData[startOffset] == (byte)0x00) && (inData[startOffset + 1] == (byte)0x00) && (inData[startOffset + 2] == 0x01) && ((inData[startOffset + 3] & 0xFF) == 0xB0)) {
				isFirstFrameDetected = true;
				isNewFrame = true;
				nextTimestamp = inTimeStamp;
				nextFlags = nextBuffer.getFlags();
			}
		}
		else {
			// search for the start of the next frame
			if ((payloadSize >= 3) && (inData[startOffset] == (byte)0x00) && (inData[startOffset + 1] == (byte)0x00) && (inData[startOffset + 2] == 0x01)) {
				isNewFrame = true;
				nextTimestamp = inTimeStamp;
				nextFlags = nextBuffer.getFlags();
			}
		}
		
		// detect MPEG4 packets re-order / lost
		int seqNumber = (int)nextBuffer.getSequenceNumber();
		// -1 means no packet has been seen yet, so the first packet never counts as a loss.
		if (lastSeqNumber == -1) {
			lastSeqNumber = seqNumber;
		}
		else {
			// RTP sequence numbers are 16 bits wide, so 65535 is followed by 0.
			int nextSeqNumber = ((lastSeqNumber + 1) & 0xFFFF);
			if (nextSeqNumber != seqNumber) {
				// Gap between the expected and the received number. For example, after 10 the
				// expected number is 11, and receiving 13 adds 2 lost packets.
				int skippedCount = (short) (seqNumber - nextSeqNumber);
				if (skippedCount > 0) {
					internalCodecControl.addSkippedPackets(skippedCount);
				}
				log.warn("[process] MPEG4 packet loss = " + skippedCount);
				System.out.println("MPEG4/RTP packet loss, sequence number = " + seqNumber);
				System.out.println("MPEG4/RTP packet loss, nextSeqNumber   = " + nextSeqNumber);
				System.out.println("MPEG4/RTP packet loss, lastSeqNumber   = " + lastSeqNumber);
				System.out.println("MPEG4/RTP packet loss = " + skippedCount);
			}
			lastSeqNumber = seqNumber;
		}
		
		// depending on the frame's newness
		if (isFirstFrameDetected) {
			if (isNewFrame) {
				// we have a new frame, check if any data was past it
				if (nextDataSize > 0) {
					// expand the outbuf data if necessary
					if (outData == null || outData.length < nextDataSize) {
						// The output array is replaced only when it is too small. A larger array
						// is reused, and the length set below bounds the frame.
						outData = new byte[nextDataSize];
						outBuf.setData(outData);
					}
					// copy back old next data to the out buffer
					System.arraycopy(nextData, 0, outData, 0, nextDataSize);
					// set the outbuf property
					outBuf.setLength(nextDataSize);
					outBuf.setOffset(0);
					outBuf.setFlags(nextFlags);
					outBuf.setTimeStamp(nextTimestamp);
					outBuf.setSequenceNumber(bufferSequence);
					// Counts emitted frames and is independent of the RTP sequence numbers.
					bufferSequence++;
					
					// zero the current nextData
					nextDataSize = 0;
					
					// re-new the next data
					if (!safeCopyToNextData(inData, inOffset + payloadHeaderSize, inLength - payloadHeaderSize)) {
						// On overflow, detection restarts and the frame just copied out is
						// discarded as well, so output resumes only at the next 00 00 01 B0
						// packet.
						isFirstFrameDetected = false;
						outBuf.setDiscard(true);
						return BUFFER_PROCESSED_FAILED;
					}
						
					// check if buffered stream was selected.
					// if yes, keep the buffer in a buffer delay.
					synchronized (syncBufferDelay) {
						if (avAdjustmentInMs > 0) {
							// check output timestamp.  
							//  if timestamp <= 0, process next process.
							if (outBuf.getTimeStamp() <= 0) {
								lastSeqNumber = seqNumber;
								outBuf.setDiscard(true);
								return BUFFER_PROCESSED_FAILED;
							}
							
							// create the MTBufferDelay (if needed)
							if (bufferDelay == null) {
								// Created lazily with the current delay. setAVDelayInMs sets it
								// back to null, so a delay change starts a fresh queue.
								bufferDelay = new MTBufferDelay(PLUGIN_NAME, avAdjustmentInMs);
							}
							
							log.debug("VIDEO Buffer - Keeping data for delay, seq = " + outBuf.getSequenceNumber() +
									" timestamp = " + (outBuf.getTimeStamp() / 1000000) +
									", length = " + outBuf.getLength());
							
							// add the current output into pending queue
							bufferDelay.add(outBuf);
						}
						
						// check if a delay was instantiated
						if (bufferDelay != null) {
							
							// check if we can output the requested buffer
							if (bufferDelay.remove(outBuf)) {
								log.debug("VIDEO Buffer - Get buffered output,    seq = " + outBuf.getSequenceNumber() + 
										" timestamp = " + (outBuf.getTimeStamp() / 1000000) + 
										", length = " + outBuf.getLength() +
										", pool = " + bufferDelay.poolSize());
								// processedCount also counts buffers drained at the top of
								// process, so this fires whenever the combined count is a multiple
								// of 500.
								if ((processedCount % 500) == 0) {
									log.info("VIDEO Buffer - DELAY STATS, queue size = " + bufferDelay.size() + 
										", pool  = " + bufferDelay.poolSize() + 
										", delay = " + bufferDelay.getCurrentDelayInMs());
								}
							}
							else {
								// nothing to buffer
								// it means that the buffer delay is still on buffering
								//   this way we simply cancel the output
								//   and we reset the lastSeq as well, so the skipped packets will not show up
								log.debug("VIDEO Buffer - Skipping next output, queue size = " + bufferDelay.size() + 
										", delay = " + bufferDelay.getCurrentDelayInMs());
								lastSeqNumber = seqNumber;
								outBuf.setDiscard(true);
								return BUFFER_PROCESSED_FAILED;
							}
						}
					}
					
					// debug output
					if (log.isDebugEnabled()) {
						log.debug("VIDEO Buffer " + 
								outBuf.getSequenceNumber() + 
								", size = " + 
								outBuf.getLength() + 
								", timestamp = " + (outBuf.getTimeStamp() / 1000000) +
								", flags = 0x" +
								Integer.toHexString(outBuf.getFlags()));
					}
					
					processedCount++;
					
					return BUFFER_PROCESSED_OK;
				}
				
				// out buffer should not be filled
				outBuf.setDiscard(true);
				
				// set new starting data
				nextDataSize = 0;
				// This is the first frame since detection, so there is nothing to emit yet; the
				// payload only starts the frame.
				if (!safeCopyToNextData(inData, inOffset + payloadHeaderSize, inLength - payloadHeaderSize)) {
					isFirstFrameDetected = false;
					return BUFFER_PROCESSED_FAILED;
				}
				else {
					return OUTPUT_BUFFER_NOT_FILLED;
				}
					
			}
			else {
				// out buffer should not be filled
				outBuf.setDiscard(true);

				// this is just data, copy it to res buffer
				if (!safeCopyToNextData(inData, inOffset + payloadHeaderSize, inLength - payloadHeaderSize)) {
					isFirstFrameDetected = false;
					return BUFFER_PROCESSED_FAILED;
				}
				else {
					return OUTPUT_BUFFER_NOT_FILLED;
				}
			}
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("[process] NO FRAME DETECTED YET, DROPPING DATA");
			}
			lastSeqNumber = seqNumber;
			
			// no frame was found, so we should not process the input data
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		
	}
	
	// retrieve payload header size for mpeg4
	protected int getPayloadHeaderLength(byte input[], int offset) {
		// Header size depends on the top two bits of the first byte. Bit 0x80 clear gives 4, 0x80
		// set gives 8, and 0x80 and 0x40 both set give 12. The caller must ensure offset lies
		// inside input.
		int headerLength = 0;
		byte firstByte = input[offset];
		if ((firstByte & 0x80) != 0) {
			
			if ((firstByte & 0x40) != 0) {
				headerLength = 12;
			}
			else {
				headerLength = 8;
			}
			
		}
		else {
			// normal header
			headerLength = 4;
		}

		return headerLength;
	}

	/**
	 * Appends to the frame being gathered. If the result would exceed nextData, the partial frame
	 * is thrown away by resetting nextDataSize to 0, and false is returned. A size of 0 appends
	 * nothing.
	 */
	protected boolean safeCopyToNextData(Object in_src, int in_srcOffset, int in_srcSize) {
		if (nextData.length < (nextDataSize + in_srcSize)) {
			nextDataSize = 0;
			return false;
		}
		System.arraycopy(in_src, in_srcOffset, nextData, nextDataSize, in_srcSize);
		nextDataSize += in_srcSize;
		
		return true;
	}

	/**
	 * This class controls the packet lost.
	 * 
	 */
	class InternalCodecControl implements MTCodecControl {
		
		private int totalPacketLostCount = 0;
		
		public void addSkippedPackets(int skippedCount) {
			totalPacketLostCount += skippedCount;
		}
		
		@Override
		public int getSkippedPacketCount() {
			return totalPacketLostCount;
		}

		@Override
		public Component getControlComponent() {
			return null;
		}

		@Override
		public String getMediaType() {
			return MEDIA_TYPE;
		}

		@Override
		public String getCodecFormat() {
			return CUSTOM_RTP;
		}
		
	}

	/**
	 * Implementation of MTAVDelayControl interface.
	 * 
	 */
	class MTAVDelayControlImpl implements MTAVDelayControl {
		
		private String prefKey = null;
		
		@Override
		public Component getControlComponent() {
			return new MTAVDelayControlPanel(this);
		}
		
		@Override
		public void setPreferenceKey(String inPrefKey) {
			prefKey = inPrefKey;
		}
		
		@Override
		public String getPreferenceKey() {
			return prefKey;
		}
		
		@Override
		public void setAVDelayInMs(int inAVDelay) {
			// The lock keeps process from using a queue while it is being replaced. Frames still
			// held in the old queue are lost.
			synchronized (syncBufferDelay) {
				log.warn(PLUGIN_NAME + " - Ajusting video delay to " + inAVDelay + " ms, seq = " + bufferSequence);
				bufferDelay = null;
				avAdjustmentInMs = inAVDelay;
			}
		}
		
		@Override
		public int getAVDelayInMs() {
			synchronized (syncBufferDelay) {
				return (int) avAdjustmentInMs;
			}
		}
		
	}
	
	@Override
	public Object[] getControls() {
		// The two controls are appended after the inherited ones, so the existing indexes are
		// kept.
		Object[] superCtrl = super.getControls();
		int length = superCtrl.length;
		Object[] thisCtrl = new Object[length +2];
		System.arraycopy(superCtrl, 0, thisCtrl, 0, length);
		thisCtrl[length] = internalCodecControl;
		thisCtrl[length + 1] = avDelayControl;
		return thisCtrl;
	}

}
