/*
 * Splits each incoming packet of back-to-back MPEG audio frames into output buffers that each hold
 * one frame. The first process call for a packet parses every frame header with MPAParse, stores
 * the frame lengths in arrayAUSize and emits the first frame. When more frames remain it returns
 * INPUT_BUFFER_NOT_CONSUMED, so the same input comes back, and the branch at the top of process
 * emits the next frame and advances the buffer offset. fillNextAudioFrame copies each frame,
 * shifts its timestamp by the frame's place in the packet and numbers it, while gaps in input
 * sequence numbers are added up in InternalCodecControl, which getControls exposes.
 */
package com.briberia.streaming.tools.media.codec.audio.mpg;

import com.briberia.streaming.tools.media.codec.MTCodec;
import com.briberia.streaming.tools.media.codec.MTCodecControl;
import com.briberia.streaming.tools.media.codec.MTRTPParameters;
import com.sun.media.codec.audio.mpa.MPAHeader;
import com.sun.media.codec.audio.mpa.MPAParse;

import java.awt.Component;
import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

/**
 * FrameSplitter<br>
 * <br>
 * This codec is responsible to separate MPA stream, to deliver one access unit at a time.<br>
 * Moreover, this codec is handling a missed sequence number on the input stream.<br>
 * <b>Note:</b><em>This codec is not capable to recover data lost. But with the proper sequence number is displays all missed packet.</em>
 * 
 * @see MTCodec
 */
public class FrameSplitter extends MTCodec implements MTRTPParameters {
	private static final Logger log = Logger.getLogger(FrameSplitter.class);

	/** The plug-in name */
	protected static final String PLUGIN_NAME = "MPG Audio Frame Splitter";
	
	/** the custom format */
	protected static final String CUSTOM = "MPEGAUDIO";
	
	/** the rtp custom format */
	protected static final String CUSTOM_RTP = "MPEGAUDIO/MULTIFRAMES";
	
	/** the media type */
	protected static final String MEDIA_TYPE = "StreamingAudio";

	/**
	 * Timestamp of the first emitted frame, taken once while it is still 0.
	 */
	protected long startTime = 0;
	
	/**
	 * Wall-clock time and input timestamp of the most recently emitted frame.
	 */
	protected long lastUTC = 0;
	
	protected long lastTimeStamp = 0;
	
	/**
	 * -1 until the first packet arrives; then the previous packet's sequence number, compared
	 * modulo 65536.
	 */
	protected int lastSeqNumber = -1;
	/**
	 * Counts emitted frames; each output buffer gets the next value, apart from input numbering.
	 */
	private int nextOutputSeqNumber = 0;

	/**
	 * True when the next call begins a new packet, false while frames of the current packet are
	 * still to be emitted.
	 */
	private boolean isNewPacket = true;

	/**
	 * Byte length of each frame in the current packet; nextAUCount is how many were found and
	 * nextAUIndex the one to emit next.
	 */
	private int[] arrayAUSize = new int[16];
	private int nextAUCount = 0;
	private int nextAUIndex = 0;

	/**
	 * Read by setOutputBufferFlags to choose whether input flags pass through unchanged.
	 */
	private boolean enableRTPSync = false;

	/**
	 * Reused for every header; mpaHeader keeps the last header parsed, whose sample count and rate
	 * fillNextAudioFrame uses for all frames of the packet.
	 */
	private MPAParse mpaParse = new MPAParse();
	private MPAHeader mpaHeader = new MPAHeader();

	/**
	 * Set by getMatchingOutputFormats and put on each emitted buffer; null until an input format
	 * is matched.
	 */
	private AudioFormat outputFormat;
	
	protected InternalCodecControl internalCodecControl = new InternalCodecControl();
	
	/**
	 * Codec constructor<br>
	 */
	public FrameSplitter() {
		setSupportedFormats(CUSTOM_RTP, CUSTOM);
	}

	@Override
	public String getName() {
		return PLUGIN_NAME;
	}
	
	/**
	 * Both sides list the same three rates, 16-bit and two channels; only the encoding name
	 * differs.
	 */
	@Override
	protected void setSupportedFormats(String inFormat, String outFormat){
		// Set supported input formats.
		supportedInputFormats = new AudioFormat[]
			{
				new AudioFormat(inFormat, 48000, 16, 2),
				new AudioFormat(inFormat, 44100, 16, 2),
				new AudioFormat(inFormat, 32000, 16, 2)
			};

		// Setup the supported output formats.
		supportedOutputFormats = new AudioFormat[]
			{
				new AudioFormat(outFormat, 48000, 16, 2),
				new AudioFormat(outFormat, 44100, 16, 2),
				new AudioFormat(outFormat, 32000, 16, 2)
			};
	}

	@Override
	public Format[] getSupportedOutputFormats(Format roInFormat) {
		if (roInFormat == null) {
			return supportedOutputFormats;
		}
		if (!(roInFormat instanceof AudioFormat)) {
			return new Format[0];
		} else {
			return getMatchingOutputFormats(roInFormat);
		}
	}
	
	/**
	 * Replaces the output list with one format that copies the input's rate and channel count, and
	 * keeps it for emitted buffers; for example, a 44100 Hz stereo input gives CUSTOM at 44100 Hz,
	 * 16 bits, 2 channels.
	 */
	protected Format[] getMatchingOutputFormats(Format in){
		AudioFormat af = (AudioFormat)in;
		supportedOutputFormats = new AudioFormat[] { new AudioFormat(CUSTOM, af.getSampleRate(), 16, af.getChannels(), 0, 1) };
		outputFormat = new AudioFormat(CUSTOM, af.getSampleRate(), 16, af.getChannels(), 0, 1);
		
		return supportedOutputFormats;
	}

	@Override
	public void open() throws ResourceUnavailableException {
	}

	@Override
	public int process(Buffer inputBuffer, Buffer outputBuffer) {
		// The offset already points at this frame because each earlier call advanced it by one
		// frame length.
		if (!isNewPacket) {
			int inLength = inputBuffer.getLength();
			int inputOffset = inputBuffer.getOffset();

			// 1 - Fill Output Buffer
			int decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[nextAUIndex]);
			// After a failed copy the rest of the packet is dropped, and the next call parses a
			// fresh packet.
			if (decodeResult == BUFFER_PROCESSED_FAILED) {
				isNewPacket = true;
				return decodeResult;
			}

			// 2 - Shift data buffer
			inputBuffer.setOffset(inputOffset + arrayAUSize[nextAUIndex]);
			inputBuffer.setLength(inLength - arrayAUSize[nextAUIndex]);

			// 3 - Test packet status
			nextAUIndex++;
			// Example: with three frames, the first call emits index 0, this branch emits 1 and
			// then 2, and only after 2 does it report BUFFER_PROCESSED_OK.
			if (nextAUIndex < nextAUCount) {
				decodeResult = INPUT_BUFFER_NOT_CONSUMED;
				isNewPacket = false;
			} else {
				decodeResult = BUFFER_PROCESSED_OK;
				isNewPacket = true;
			}

			return decodeResult;
		}

		// End of media goes on as an empty buffer that carries the EOM flag.
		if (inputBuffer.isEOM()) {
			outputBuffer.setLength(0);
			outputBuffer.setEOM(true);
			return BUFFER_PROCESSED_OK;
		}

		// A discarded input gives an empty, discarded output that reports
		// OUTPUT_BUFFER_NOT_FILLED.
		if (inputBuffer.isDiscard()) {
			outputBuffer.setLength(0);
			outputBuffer.setFormat(outFormat);
			outputBuffer.setDiscard(true);
			return OUTPUT_BUFFER_NOT_FILLED;
		}

		int inLength = inputBuffer.getLength();
		long inTimeStamp = inputBuffer.getTimeStamp();
		int inputOffset = inputBuffer.getOffset();
		int seqNumber = (int) inputBuffer.getSequenceNumber();

		// A new packet drops the frame list of the previous one.
		nextAUCount = 0;
		nextAUIndex = 0;

		if (log.isDebugEnabled()) {
			log.debug("MPA AUDIO Buffer " + seqNumber + ", size = " + inLength + ", timestamp = " + inTimeStamp + ", flags = 0x" + Integer.toHexString(inputBuffer.getFlags()));
		}

		 byte[] inData = (byte[]) inputBuffer.getData();

		// 1 - Parse input buffer
		int MPGUnitSize = 0;
		int position = inputOffset;
		int MPGDataSize = inLength;
		int remaining = inLength;
		int startOffset = inputOffset;
		
		boolean invalidData = false;
		
		// Each header gives the frame length in bits, turned into bytes by >> 3, and position
		// moves to the next frame; the loop ends at the packet end, at an unreadable header, or at
		// a frame longer than the bytes left.
		while (position < (startOffset + MPGDataSize) && !invalidData) {
			 int rc = mpaParse.getHeader(mpaHeader, inData, position, remaining);
		
			// result codes 0 and 1 both carry a usable frame header
			if (((rc == 0) || (rc == 1)) && (mpaHeader.bitsInFrame >> 3) > 0) {
				MPGUnitSize = mpaHeader.bitsInFrame >> 3;
				// A frame running past the packet end is not taken.
				if (MPGUnitSize > remaining) {
					break;
				}
				// Doubling makes room for a packet holding more than 16 frames.
				if (nextAUCount >= arrayAUSize.length) {
					arrayAUSize = Arrays.copyOf(arrayAUSize, arrayAUSize.length * 2);
				}
				arrayAUSize[nextAUCount] = MPGUnitSize;
				nextAUCount++;

				position += MPGUnitSize;
				remaining -= MPGUnitSize;
			} else {
				log.error("Invalid MPEG audio data");
				invalidData = true;
			}

		}

		// 2 - Fill out put buffer
		int decodeResult = BUFFER_PROCESSED_FAILED;
		// With several frames the first goes out now, and the input is kept so later calls take
		// the branch at the top.
		if (nextAUCount > 1) {
			// 1 - shift inputBuffer to a copy of single Frame
			inputBuffer.setOffset(startOffset);
			inputBuffer.setLength(MPGDataSize);

			// 2 - Fill Output Buffer
			decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[nextAUIndex]);

			// 3 - Shift offset on the inputBuffer
			inputBuffer.setOffset(startOffset + arrayAUSize[nextAUIndex]);
			inputBuffer.setLength(MPGDataSize - arrayAUSize[nextAUIndex]);
			
			nextAUIndex++;

			// 4 - Was the input buffer consumed ?
			decodeResult = INPUT_BUFFER_NOT_CONSUMED;
			isNewPacket = false;

		} else {
			// With zero or one frame the packet is finished in this call; with zero, decodeResult
			// stays BUFFER_PROCESSED_FAILED and nothing is copied.
			inputBuffer.setOffset(startOffset);
			inputBuffer.setLength(MPGDataSize);
			if (nextAUCount == 1) {
				decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[0]);
			}
		}

		// 3 - Manage packet loss
		if (lastSeqNumber == -1) {
			lastSeqNumber = seqNumber;
		} else {
			// Sequence numbers are 16-bit, so the expected value wraps from 65535 to 0.
			int nextSeqNumber = (lastSeqNumber + 1) & 0xFFFF;
			if (nextSeqNumber != seqNumber) {
				int skippedCount = 0;
				// Example: last 100, received 104 gives 3 skipped; last 65534 (expected 65535),
				// received 2 takes the wrap branch, giving 2 + 65536 - 65535 = 3. A number a
				// little behind the expected one counts as 0.
				if (seqNumber > nextSeqNumber) {
					skippedCount = seqNumber - nextSeqNumber;
				} else if (nextSeqNumber - seqNumber >= 32768) {
					skippedCount = seqNumber + 65536 - nextSeqNumber;
				} else {
					System.out.println("AUDIO packet loss, ERROR");
				}

				internalCodecControl.addSkippedPackets(skippedCount);
				
				System.out.println("AUDIO packet loss, sequence number = " + seqNumber);
				System.out.println("AUDIO packet loss, nextSeqNumber   = " + nextSeqNumber);
				System.out.println("AUDIO packet loss, lastSeqNumber   = " + lastSeqNumber);
				
				System.out.println("AUDIO packet loss = " + skippedCount);
				log.debug("Buffer " + seqNumber + ", nextSeqNumber = " + nextSeqNumber + ", lastSeqNumber = " + lastSeqNumber + ", skipped = " + skippedCount);
			}
			lastSeqNumber = seqNumber;
		}

		return decodeResult;
	}

	/**
	 * Copies nextFrameSize bytes from the input's current offset to the start of the output data,
	 * growing the array when it is too short, then sets format, length, timestamp, flags and a
	 * sequence number.
	 */
	private int fillNextAudioFrame(Buffer inputBuffer, Buffer outputBuffer, int nextFrameSize) {
		 int inLength = nextFrameSize;
		long inTimeStamp = inputBuffer.getTimeStamp();
		int inputOffset = inputBuffer.getOffset();

		AudioFormat audioFormatIn = (AudioFormat) inFormat;

		byte[] inData = (byte[]) inputBuffer.getData();
		byte[] outData = (byte[]) outputBuffer.getData();

		if (outData == null || outData.length < inLength) {
			outData = new byte[inLength];
			outputBuffer.setData(outData);
		}

		try {
			System.arraycopy(inData, inputOffset, outData, 0, inLength);
		} catch (ArrayIndexOutOfBoundsException ex) {
			log.error("fillNextAudioFrame -> Invalid data, out of bound: srcSize=" + inData.length + ", srcOff=" + inputOffset + ", dstSize=" + outData.length + ", cpySize=" + inLength);

			return BUFFER_PROCESSED_FAILED;
		}

		if (startTime == 0) {
			startTime = inputBuffer.getTimeStamp();
		}

		lastUTC = System.currentTimeMillis();

		lastTimeStamp = inTimeStamp;

		outputBuffer.setFormat(outputFormat);
		outputBuffer.setLength(inLength);
		outputBuffer.setOffset(0);

		long nextTimeStamp = inputBuffer.getTimeStamp();

		if (nextTimeStamp > 0) {
			// The packet timestamp plus the play time of earlier frames, in nanoseconds; for
			// example, index 2 with 1152 samples at 48000 Hz adds 2 * 1152 * 1e9 / 48000 =
			// 48,000,000. Timestamps of 0 or less pass unchanged.
			long nextTimeStampOffset = (long) nextAUIndex * (long) mpaHeader.nSamples * 1000000000L / (long) mpaHeader.samplingRate;
			outputBuffer.setTimeStamp(nextTimeStamp + nextTimeStampOffset);
		} else {
			outputBuffer.setTimeStamp(nextTimeStamp);
		}

		setOutputBufferFlags(inputBuffer, outputBuffer);

		outputBuffer.setSequenceNumber(nextOutputSeqNumber);
		nextOutputSeqNumber++;

		return BUFFER_PROCESSED_OK;
	}

	private void setOutputBufferFlags(Buffer inBuf, Buffer outBuf) {
		if (enableRTPSync) {
			// synchronized
			outBuf.setFlags(inBuf.getFlags());
		} else {
			// Without RTP sync, input flags are kept except bit 0x1000, and bits 0x60 are set.
			int flags = inBuf.getFlags() & ~0x1000;// clear the 0x1000 flag
			flags |= 0x60;
			outBuf.setFlags(flags);
		}
	}

	@Override
	public void setRTPParam(String paramType, String paramContent) {
	}

	@Override
	public void setRTPSync(boolean isEnabled) {
		enableRTPSync = isEnabled;
		if (isEnabled) {
			log.debug("setRTPSync - SYNC IS TRUE");
		} else {
			log.debug("setRTPSync - SYNC IS FALSE");
		}
	}
	
	/**
	 * Sums the missing input packets reported by process and reports a fixed media type and codec
	 * format.
	 */
	class InternalCodecControl implements MTCodecControl{
		private int totalPacketLostCount = 0;
		
		public void addSkippedPackets(int skippedCount){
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
	 * Appends the packet-loss control and then this codec after the superclass controls.
	 */
	@Override
	public Object[] getControls() {
		Object[] superCtrl = super.getControls();
		int superLength = superCtrl.length;
		Object[] controlsToGive = new Object[superLength + 2];

		System.arraycopy(superCtrl, 0, controlsToGive, 0, superLength);

		controlsToGive[superLength] = internalCodecControl;
		controlsToGive[superLength + 1] = this;

		return controlsToGive;
	}

	@Override
	public Component getControlComponent() {
		return null;
	}
	
}
