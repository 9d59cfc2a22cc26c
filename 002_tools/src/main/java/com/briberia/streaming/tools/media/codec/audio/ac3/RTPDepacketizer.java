package com.briberia.streaming.tools.media.codec.audio.ac3;

import com.briberia.streaming.tools.media.codec.MTCodec;
import com.briberia.streaming.tools.media.codec.MTCodecControl;
import com.briberia.streaming.tools.media.codec.MTRTPParameters;

import java.awt.Component;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

public class RTPDepacketizer extends MTCodec implements MTRTPParameters {
	
	private static final Logger log = Logger.getLogger(RTPDepacketizer.class);

	protected static final String PLUGIN_NAME = "AC3 Audio Depacketizer";

	protected static final String CUSTOM = "ac3";

	protected static final String CUSTOM_RTP = "ac3/rtp";

	protected static final String MEDIA_TYPE = "StreamingAudio";

	protected long startTime = 0;

	protected long lastUTC = 0;

	protected long lastTimeStamp = 0;

	protected int lastSeqNumber = -1;
	
	private int nextOutputSeqNumber = 0;

	private boolean isNewPacket = true;

	private int remainingLength = 0;
	
	private boolean enableRTPSync = false;
	
	private FrameParser ac3Parser = new FrameParser();
	
	private AudioFormat outputFormat;

	protected InternalCodecControl internalCodecControl = new InternalCodecControl();

	/**
	 * Constructor. It also uses the inherited constructor.
	 */
	public RTPDepacketizer() {
		super();
		setSupportedFormats(CUSTOM_RTP, CUSTOM);

	}

	/**
	 * Returns the name of the codec.
	 * 
	 * @return the name of the codec.
	 */
	public String getName() {
		return PLUGIN_NAME;
	}

	/**
	 * Sets the input and output formats of the codec. It is called by the
	 * constructor.
	 * 
	 * @param inFormat
	 *            The format of the incoming data.
	 * @param outFormat
	 *            The format of the outgoing data.
	 */
	@Override
	protected void setSupportedFormats(String inFormat, String outFormat) {
		/**
		 * supported input formats.
		 */
		AudioFormat[] supportedInputsFormat = new AudioFormat[] {
				new AudioFormat(inFormat, 48000.0d, 16, 2),
				new AudioFormat(inFormat, 44100.0d, 16, 2),
				new AudioFormat(inFormat, 32000.0d, 16, 2)

		};

		/**
		 * supported output formats.
		 */

		AudioFormat[] supportedOutputsFormat = new AudioFormat[] {
				new AudioFormat(outFormat, 48000.0d, 16, 2),
				new AudioFormat(outFormat, 44100.0d, 16, 2),
				new AudioFormat(outFormat, 32000.0d, 16, 2)

		};

		supportedInputFormats = supportedInputsFormat;
		supportedOutputFormats = supportedOutputsFormat;
	}

	/**
	 * Returns the list of output formats supported by the codec for the format
	 * passed in parameter.
	 * 
	 * @param roInFormat
	 *            The format that will be used in input of the codec.
	 * @return the supported output formats.
	 */
	@Override
	public Format[] getSupportedOutputFormats(final Format roInFormat) {
		if (roInFormat == null) {
			return supportedOutputFormats;
		}
		if (!(roInFormat instanceof AudioFormat)) {
			return new Format[0];
		}
		return getMatchingOutputFormats(roInFormat);
	}

	/**
	 * Returns the list of output formats supported based on the input format.
	 * 
	 * @param in
	 *            the format of the incoming data.
	 * @return the list of supported output formats.
	 */
	protected Format[] getMatchingOutputFormats(final Format in) {
		AudioFormat inFormat = (AudioFormat) in;
		supportedOutputFormats = new AudioFormat[] { new AudioFormat(CUSTOM,
				inFormat.getSampleRate(), 16, inFormat.getChannels(),
				0, 1) };

		outputFormat = new AudioFormat(CUSTOM, inFormat.getSampleRate(), 16,
				inFormat.getChannels(), 0,
				1);

		return supportedOutputFormats;
	}

	// -----------------------------------------------------------------------
	// Depacketizer related code
	// -----------------------------------------------------------------------
	@Override
	public void open() throws ResourceUnavailableException {
	}

	/**
	 * Main Processing method
	 */
	public int process(Buffer inputBuffer, Buffer outputBuffer) {
		if (inputBuffer.isEOM()) {
			outputBuffer.setLength(0);
			outputBuffer.setEOM(true);
			return BUFFER_PROCESSED_OK;
		}

		if (inputBuffer.isDiscard()) {
			outputBuffer.setLength(0);
			outputBuffer.setFormat(outFormat);
			outputBuffer.setDiscard(true);
			return OUTPUT_BUFFER_NOT_FILLED;
		}

		final int inLength = inputBuffer.getLength();
		final long inTimeStamp = inputBuffer.getTimeStamp();

		final int inputOffset = inputBuffer.getOffset();

		final int seqNumber = (int) inputBuffer.getSequenceNumber();

		final boolean DEBUG = log.isDebugEnabled();

		if (DEBUG) {
			log.debug("process - RTP AUDIO Buffer " + seqNumber + ", size = " + inLength
					+ ", timestamp = " + inTimeStamp + ", flags = " + "0x"
					+ Integer.toHexString(inputBuffer.getFlags()));
		}

		final byte[] inData = (byte[]) inputBuffer.getData();


		if (isNewPacket && inData[inputOffset] != 1) {
			// Invalid RTP AC3 header format
			log.error("process - RTP AUDIO Buffer " + seqNumber + " INVALID START CODE, SKIPPED");
			// Nothing to process
			return BUFFER_PROCESSED_FAILED;
		}
		
		
		int decodeResult = BUFFER_PROCESSED_FAILED;
		

		if (isNewPacket) {
			// New packet: parse the AC3 frame that follows the 2-byte payload header
		
			ac3Parser.analyze(inData, inputOffset+2, inLength-2);
			if (ac3Parser.isValid){
				if (ac3Parser.frameSize > inLength-2){
					isNewPacket = false;
				}
				
				inputBuffer.setOffset(inputOffset + 2);
				inputBuffer.setLength(inLength - 2);
				
				decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, ac3Parser.frameSize);
			}
		} else {
			inputBuffer.setOffset(inputOffset + 2);
			inputBuffer.setLength(inLength - 2);
			
			decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, ac3Parser.frameSize);
			if (decodeResult == BUFFER_PROCESSED_OK){
				isNewPacket = true;
			}
		}

		// Check packet for packet loss
		if (lastSeqNumber == -1) { // First packet
			lastSeqNumber = seqNumber;
		} else {
			int nextSeqNumber = (lastSeqNumber + 1) & 0xffff;
			if (nextSeqNumber != seqNumber) {
				int skippedCount = 0;
				if (seqNumber > nextSeqNumber) {
					skippedCount = seqNumber - nextSeqNumber;
				} else if (nextSeqNumber - seqNumber > 0x8000) {
					skippedCount = (seqNumber - nextSeqNumber) & 0xffff; // wrap past 65535
				} else {
					System.out.println("AUDIO packet loss, ERROR");
				}
	
				// skipped packets
				internalCodecControl.addSkippedPackets(skippedCount);
				System.out.println("AUDIO packet loss, sequence number = " + seqNumber);
				System.out.println("AUDIO packet loss, nextSeqNumber   = " + nextSeqNumber);
				System.out.println("AUDIO packet loss, lastSeqNumber   = " + lastSeqNumber);
				System.out.println("AUDIO packet loss = " + skippedCount);
	
				if (DEBUG) {
					log.debug("process - Buffer " + seqNumber + ", nextSeqNumber = "
							+ nextSeqNumber + ", lastSeqNumber = "
							+ lastSeqNumber + ", skipped = " + skippedCount);
				}
			}
			lastSeqNumber = seqNumber;
		}

		return decodeResult;
	}

	/**
	 * Fill the output buffer with a new Audio Frame
	 */
	private int fillNextAudioFrame(Buffer inputBuffer,
			Buffer outputBuffer, int ac3FrameSize) {
		
		int inLength = inputBuffer.getLength();
		long inTimeStamp = inputBuffer.getTimeStamp();
		int inputOffset = inputBuffer.getOffset();

		int outLength = outputBuffer.getLength();

		final byte[] inData = (byte[]) inputBuffer.getData();
		byte[] outData = (byte[]) outputBuffer.getData();

		if (outData == null || outData.length < ac3FrameSize) {
			outData = new byte[ac3FrameSize];
			outputBuffer.setData(outData);
		}
		
		try {
			System.arraycopy(inData, inputOffset, outData, outLength, inLength);
		} catch (ArrayIndexOutOfBoundsException ex){
			log.error("fillNextAudioFrame -> Invalid data, out of bound: " +
					"srcSize=" + inData.length + 
					", srcOff=" + inputOffset +
					", dstSize=" +outData.length + 
					", cpySize=" + inLength );
			return BUFFER_PROCESSED_FAILED;
		}
		
		
		outputBuffer.setLength(outLength + inLength);
		
		
		
		if (outputBuffer.getLength() >= ac3FrameSize) {
			// we got a valid AC3 Frame

			lastUTC = System.currentTimeMillis();
			lastTimeStamp = inTimeStamp;

			outputBuffer.setFormat(outputFormat);

			long nextTimeStamp;
			
			nextTimeStamp = inputBuffer.getTimeStamp();

			outputBuffer.setTimeStamp(nextTimeStamp);

			setOutputBufferFlags(inputBuffer, outputBuffer);

			// Enforce output sequence numbers to be continuous
			outputBuffer.setSequenceNumber(nextOutputSeqNumber);
			nextOutputSeqNumber++;

			return BUFFER_PROCESSED_OK;
		} else {
			// non valid AC3 Frame
			return OUTPUT_BUFFER_NOT_FILLED;
		}
	}
	
	private void setOutputBufferFlags(Buffer inBuf, Buffer outBuf) {
		if (enableRTPSync) {
			// When RTP Sync has been requested, then use as-is input buffer flags
			outBuf.setFlags(inBuf.getFlags());
		} else {
			// When no RTP Sync has been requested, clear the RTP time flag and set flags 0x60
			int flags = inBuf.getFlags();
	
			flags &= ~(Buffer.FLAG_RTP_TIME);
			flags |= 0x60;
	
			outBuf.setFlags(flags);
		}
	}

	public void setRTPParam(String paramType, String paramContent) {
	}
	
	public void setRTPSync(boolean isEnabled) {
		enableRTPSync = isEnabled;
		if (isEnabled) {
			log.debug("setRTPSync - SYNC IS TRUE");
		} else {
			log.debug("setRTPSync - SYNC IS FALSE");
		}
	}


	class InternalCodecControl implements MTCodecControl {

		private int totalPacketLostCount = 0;

		public void addSkippedPackets(int skippedCount) {
			totalPacketLostCount += skippedCount;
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
	 * Returns the inherited controls followed by the internal codec control
	 * and this codec.
	 * 
	 * @return array of controls
	 */
	@Override
	public Object[] getControls() {
		Object[] superCtrl = super.getControls();

		int superLength = superCtrl.length;
		Object[] controlsToGive = new Object[superLength + 2];
		System.arraycopy(superCtrl, 0, controlsToGive, 0, superLength);

		controlsToGive[superLength]	 = internalCodecControl;

		controlsToGive[superLength + 1] = this;

		return controlsToGive;
	}

	public Component getControlComponent() {
		return null;
	}
}
