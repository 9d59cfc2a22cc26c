/*
 * JMF codec that takes packets holding one or more back-to-back ADTS AAC frames and emits one
 * frame per output buffer. For a fresh packet, process records each frame's length in arrayAUSize
 * and copies the first frame out. When more frames remain, it returns INPUT_BUFFER_NOT_CONSUMED so
 * the same input comes back, and later calls step through the rest one frame at a time. RTP
 * sequence gaps are counted into an inner control exposed by getControls, and the RTP-sync flag
 * decides the output flags.
 */
package com.briberia.streaming.tools.media.codec.audio.aac;

import com.briberia.streaming.tools.media.codec.MTCodec;
import com.briberia.streaming.tools.media.codec.MTCodecControl;
import com.briberia.streaming.tools.media.codec.MTRTPParameters;

import java.awt.Component;
import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

/**
 * Splits packets carrying multiple ADTS AAC frames into single frames.
 *
 */

public class FrameSplitter extends MTCodec implements MTRTPParameters
{
	private static final Logger log = Logger.getLogger(FrameSplitter.class);
	
	// ---------------------------------------------------------------- //
	
	protected static final String PLUGIN_NAME = "AAC Audio Frame Splitter";
	protected static final String CUSTOM    = "MPEG4-GENERIC";
	protected static final String CUSTOM_RTP    = "MPEG4-GENERIC/MULTIFRAMES";
	protected static final String MEDIA_TYPE = "StreamingAudio";
	
	protected long startTime    = 0;
	protected long lastUTC = 0;
	protected long lastTimeStamp = 0;
	/**
	 * -1 means no packet has been seen yet, so the first packet never counts as a loss.
	 */
	protected int lastSeqNumber = -1;
	private int nextOutputSeqNumber = 0;
	
	// Will indicate where to get next Access Unit
	private boolean isNewPacket = true;
	/**
	 * Byte length of each whole frame found in the packet being split; nextAUCount says how many
	 * are valid and nextAUIndex which is emitted next.
	 */
	private int[] arrayAUSize = new int[16];
	private int nextAUCount = 0;
	private int nextAUIndex = 0;
	
	private boolean enableRTPSync = false;
	
	private AudioFormat outputFormat;
	
	// Internal codec control
	protected InternalCodecControl internalCodecControl = new InternalCodecControl();
	
	public FrameSplitter()
	{
		super();
		this.setSupportedFormats(CUSTOM_RTP, CUSTOM);
	}

	public String getName()
	{
		return PLUGIN_NAME;
	}
	
	@Override
	protected void setSupportedFormats (String inFormat, String outFormat)
	{
		supportedInputFormats = new AudioFormat[] {
				new AudioFormat(inFormat,48000, 16, 2),
				new AudioFormat(inFormat,44100, 16, 2),
				new AudioFormat(inFormat,32000, 16, 2)
		};
		supportedOutputFormats = new AudioFormat[] {
				new AudioFormat(outFormat,48000, 16, 2),
				new AudioFormat(outFormat,44100, 16, 2),
				new AudioFormat(outFormat,32000, 16, 2)
		};
	}
	
	@Override
	public Format[] getSupportedOutputFormats(Format roInFormat)
	{
		if (roInFormat == null)
			return supportedOutputFormats;
		if (!(roInFormat instanceof AudioFormat))
			return new Format[0];
		return getMatchingOutputFormats(roInFormat);
	}
	
	protected Format[] getMatchingOutputFormats(Format in)
	{
		AudioFormat af = (AudioFormat)in;
		// Replaces the advertised outputs with one CUSTOM format copying the input's rate and
		// channels, and caches it for output buffers; a 44100 Hz stereo input yields 44100 Hz, 2
		// channels.
		supportedOutputFormats = new AudioFormat[] {
			new AudioFormat(CUSTOM,af.getSampleRate(), 16, af.getChannels(),
					0, 1)
		};	
		
		outputFormat = new AudioFormat(
				CUSTOM,
				af.getSampleRate(), 16, af.getChannels(),
				0, 1);

		return supportedOutputFormats;
	}
	

	
	@Override
	public void open() throws ResourceUnavailableException
	{
		
	}

	public int process(Buffer inputBuffer, Buffer outputBuffer)
	{
		
		// Continuation path for a packet whose frames are not all emitted yet. It runs before the
		// EOM and discard checks because the caller re-offers the same input, already advanced
		// past earlier frames.
		if (!isNewPacket)
		{
			int inLength = inputBuffer.getLength();
			int inputOffset = inputBuffer.getOffset();
			int decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[nextAUIndex]);
			
			// Going back to new-packet mode abandons the packet's remaining frames.
			if (decodeResult == BUFFER_PROCESSED_FAILED)
			{
				// Something went wrong, reset the state and tell the core
				isNewPacket = true;
				return decodeResult;
			}		
		
			// Update input value for the next OutputBuffer
			inputBuffer.setOffset(inputOffset + arrayAUSize[nextAUIndex]);
			inputBuffer.setLength(inLength - arrayAUSize[nextAUIndex]);
			
			// Update current packet state
			nextAUIndex++;

			
			// Example with frames of 300, 310 and 320 bytes: the first call emits 300 and sets the
			// index to 1. This path then emits 310 with index 2 and NOT_CONSUMED, then 320 with
			// index 3 and OK.
			if (nextAUIndex < nextAUCount)
			{
				// Let's process the next packet in the queue
				// Keep the current buffer in memory by asking for reprocessing
				decodeResult = INPUT_BUFFER_NOT_CONSUMED;
				isNewPacket = false;
				
			}
			else
			{
				// We're done with the current packet
				decodeResult = BUFFER_PROCESSED_OK;
				isNewPacket = true;
			}
			
			return decodeResult;
		}

		if (inputBuffer.isEOM())
		{
			outputBuffer.setLength(0);
			outputBuffer.setEOM(true);
			return BUFFER_PROCESSED_OK;
		}
		if (inputBuffer.isDiscard())
		{
			outputBuffer.setLength(0);
			outputBuffer.setFormat(outFormat);
			outputBuffer.setDiscard(true);
			return OUTPUT_BUFFER_NOT_FILLED;
		}
		
		// Get buffer info
		int inLength = inputBuffer.getLength();
		long inTimeStamp = inputBuffer.getTimeStamp();
		int inputOffset = inputBuffer.getOffset();
		int seqNumber = (int)inputBuffer.getSequenceNumber();
		
		if (log.isDebugEnabled())
		{
			Thread threadNow = Thread.currentThread();
			log.debug("[" + threadNow.getId() + 
				", " + threadNow.getPriority() + 
				"] Buffer " + seqNumber + 
				", size = " + inLength + 
				", timestamp = " + inTimeStamp + 
				", flags = 0x" + Integer.toHexString(inputBuffer.getFlags()));
		}
		
		
		byte[] inData = (byte[])inputBuffer.getData();
	
		byte inDataSync0 = inData[inputOffset];
		byte inDataSync1 = (inLength > 1) ? (byte)(inData[inputOffset + 1] & (byte)0xf0) : 0;
		nextAUCount = 0;
		nextAUIndex = 0;
		
		// Verify if the ADTS sync code is present
		if ((inDataSync0 == (byte)0xff) && (inDataSync1 == (byte)0xf0))
		{
			int position = 0;
			int nextFrameSize;
			while (position < inLength) 
			{
				// getFrameSize reads bytes 3 to 5 of a header, so fewer than 6 remaining bytes
				// fail the packet. A zero length would never advance position, so it fails too.
				if (inLength - position < 6)
				{
					log.error("process -> truncated ADTS header at position " + position + ", length = " + inLength);
					nextAUCount = 0;
					return BUFFER_PROCESSED_FAILED;
				}
				nextFrameSize = getFrameSize(inData, inputOffset + position);
				if (nextFrameSize <= 0)
				{
					log.error("process -> invalid ADTS frame size " + nextFrameSize + " at position " + position);
					nextAUCount = 0;
					return BUFFER_PROCESSED_FAILED;
				}
				// A frame running past the packet end is not taken.
				if (nextFrameSize > inLength - position)
				{
					// Frames already found are kept; the trailing bytes are never emitted.
					break;
				}
				if (nextAUCount >= arrayAUSize.length)
				{
					arrayAUSize = Arrays.copyOf(arrayAUSize, arrayAUSize.length * 2);
				}
				arrayAUSize[nextAUCount] = nextFrameSize;
				nextAUCount++;
				// The ADTS length covers the frame's own header, so adding it lands on the next
				// header.
				position += nextFrameSize;
			}
			
			// Stays FAILED when not one complete frame fit, for example when the first header
			// announces more bytes than the packet holds.
			int decodeResult = BUFFER_PROCESSED_FAILED;
			// Several frames: the first is copied now, and NOT_CONSUMED with isNewPacket false
			// sends the rest through the continuation branch.
			if (nextAUCount > 1)
			{
				// Update input buffer to its initial value
				inputBuffer.setOffset(inputOffset);
				inputBuffer.setLength(inLength);

				// Update input value for the next OutputBuffer
				decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[nextAUIndex]);
				inputBuffer.setOffset(inputOffset + arrayAUSize[nextAUIndex]);
				inputBuffer.setLength(inLength - arrayAUSize[nextAUIndex]);
				
				// Update current packet state
				nextAUIndex++;
				decodeResult = INPUT_BUFFER_NOT_CONSUMED;
				isNewPacket = false;
			}
			else if (nextAUCount == 1)
			{
				// Input buffer can be consumed
				// Update input buffer to its initial value
				inputBuffer.setOffset(inputOffset);
				inputBuffer.setLength(inLength);
				decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[0]);
			}
			
			// Check for lost packets
			if (lastSeqNumber == -1)
			{
				// This is the first packet to be processed
				// Let's consider no UDP packet got lost yet
				lastSeqNumber = seqNumber;
				
				// This UDP packet could be fragmented (multiple AU per RTP packet)
				// lastSeqNumber is still the sequence number of the last RTP packet
				// and it'll be updated when the next RTP packet is received
			}
			else
			{
				// Check packet loss
				int nextSeqNumber = (lastSeqNumber+1) & 0xFFFF;
				// Only new packets reach this check, since the continuation branch returns
				// earlier, so each packet is counted once however many frames it holds. The
				// expected number wraps at 16 bits, so a last of 65535 expects 0.
				if (nextSeqNumber != seqNumber)
				{
					// We've lost N UDP packet(s) in the stream
					int skippedCount = 0;
					
					
					// Expected 10 and got 13 gives 3 skipped. For expected 65534 and got 2, the
					// short difference is positive and masking gives 4 (65534, 65535, 0, 1).
					if (seqNumber > nextSeqNumber)
					{
						skippedCount = seqNumber - nextSeqNumber;
					}
					else if ((seqNumber < nextSeqNumber) && ((short)(seqNumber - nextSeqNumber) > 0))
					{
						// 65535 -> 0 transition in progress
						skippedCount = (seqNumber - nextSeqNumber) & 0xFFFF;
					}
					else
					{
						// Reached for a number just behind the expected one, such as expected 100
						// and got 98. Nothing is added, yet lastSeqNumber still moves to 98.
						System.out.println("AUDIO packet loss, ERROR");
					}
					
					
					internalCodecControl.addSkippedPackets(skippedCount);
					// Dump debug info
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
		else
		{
			// Something went wrong, tell the core

			log.error("process -> no ADTS sync code found");
	
			return BUFFER_PROCESSED_FAILED;
		}


	}
	
	
	
	
	/**
	 * 13-bit ADTS frame length from the low 2 bits of byte 3, all of byte 4 and the top 3 bits of
	 * byte 5; bytes 0x01, 0x2E, 0x7F give 2048 + 368 + 3 = 2419.
	 */
	private int getFrameSize(byte[] inData, int inOffset) 
	{
		int adtsFrameSize = 0;
		
		adtsFrameSize += (inData[inOffset + 3] & 0x03) << 11;	//2 bits
		adtsFrameSize += (inData[inOffset + 4] & 0xff) << 3;	//8 bits
		adtsFrameSize += (inData[inOffset + 5] & 0xe0) >> 5;	//3 bits

		return adtsFrameSize;
	}

	/**
	 * Copies nextFrameSize bytes from the input's current offset to the start of the output,
	 * growing the output array when it is short. It then sets format, length, flags, the input
	 * timestamp and the next output sequence number.
	 */
	private int fillNextAudioFrame(Buffer inputBuffer, Buffer outputBuffer, int nextFrameSize) 
	{
		int inLength = nextFrameSize;
		long inTimeStamp = inputBuffer.getTimeStamp();
		int inputOffset = inputBuffer.getOffset();
		
		int adtsFrameSize = inLength;

		byte[] inData = (byte[])inputBuffer.getData();
		byte[] outData = (byte[])outputBuffer.getData();
		
		byte inDataSync0 = inData[inputOffset];
		byte inDataSync1 = (byte)(inData[inputOffset + 1] & (byte)0xf0);
		
		// Checking the sync word per frame catches a frame start misplaced by a wrong earlier
		// length.
		if ((inDataSync0 == (byte)0xff) && (inDataSync1 == (byte)0xf0))
		{
			
			if (outData == null || outData.length < inLength)
			{
				outData = new byte[inLength];
				outputBuffer.setData(outData);
			}
			
			try 
			{
				System.arraycopy(inData, inputOffset, outData, 0, inLength);
			} 
			catch (ArrayIndexOutOfBoundsException ex) 
			{
				log.error("fillNextAudioFrame -> Invalid data, out of bound: srcSize=" + inData.length + 
						", srcOff=" + inputOffset + 
						", dstSize=" + outData.length + 
						", cpySize=" + inLength);
				return BUFFER_PROCESSED_FAILED;
			}
			
	
			lastUTC = System.currentTimeMillis();
			lastTimeStamp = inTimeStamp;
			
			
			outputBuffer.setFormat(outputFormat);
			outputBuffer.setLength(adtsFrameSize);
			outputBuffer.setOffset(0);
			
			setOutputBufferFlags(inputBuffer, outputBuffer);

			// Every frame split from one packet carries that packet's timestamp, while sequence
			// numbers count frames.
			outputBuffer.setTimeStamp(inputBuffer.getTimeStamp());
			outputBuffer.setSequenceNumber(nextOutputSeqNumber);
			nextOutputSeqNumber++;
			
			return BUFFER_PROCESSED_OK;
			
		}
		else
		{
			log.error("fillNextAudioFrame -> no ADTS sync code found");
			
			return BUFFER_PROCESSED_FAILED;
		}

		
	}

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
		
		@Override
		public Component getControlComponent()
		{
			return null;
		}
		
		@Override
		public String getMediaType()
		{
			return MEDIA_TYPE;
		}

		@Override
		public String getCodecFormat() 
		{
			return CUSTOM_RTP;
		}
		
	}
	
	/**
	 * Appends the loss counter and this splitter, as MTRTPParameters, after the superclass
	 * controls in a new array on each call.
	 */
	@Override
	public Object[] getControls()
	{
		Object[] superCtrl = super.getControls();
		int    superLength = superCtrl.length;
		Object[] controlsToGive = new Object[superLength + 2];
		System.arraycopy(superCtrl, 0, controlsToGive, 0, superLength);
		controlsToGive[superLength] = internalCodecControl;
		controlsToGive[superLength + 1] = this;
		return controlsToGive;
	}

	public void setRTPParam(String parameter, String value)
	{
		return;
	}
	
	public void setRTPSync(boolean sync)
	{
		enableRTPSync = sync;
		if (sync)
		{
			log.debug("setRTPSync - SYNC IS TRUE");
		}
		else
			log.debug("setRTPSync - SYNC IS FALSE");
	}
	
	public Component getControlComponent()
	{
		return null;
	}
	
	
	/**
	 * With sync off, the system-time flag is cleared and the RTP-time and relative-time flags are
	 * set, so SYSTEM_TIME plus RTP_MARKER becomes RTP_MARKER, RTP_TIME and RELATIVE_TIME. With
	 * sync on, the input flags pass through.
	 */
	private void setOutputBufferFlags(Buffer inBuf,Buffer outBuf)
	{
		// Setup buffer flags
		if (enableRTPSync)
		{
			outBuf.setFlags(inBuf.getFlags());
		}
		else
		{
			int  flags   = inBuf.getFlags() & ~Buffer.FLAG_SYSTEM_TIME;
			flags |= Buffer.FLAG_RTP_TIME | Buffer.FLAG_RELATIVE_TIME;
			outBuf.setFlags(flags);
		}
	}

	
}
