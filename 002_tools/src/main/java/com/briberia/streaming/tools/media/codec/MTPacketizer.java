package com.briberia.streaming.tools.media.codec;

import javax.media.Buffer;

import org.apache.log4j.Logger;

/**
 * Splits each input frame into packets of at most OUT_BUFFER_MAX_SIZE bytes. Each packet has a
 * 1-byte header, with 0x80 on the first packet of a frame. The RTP marker is set only on the last
 * packet.
 */
public abstract class MTPacketizer extends MTCodec
{
	private static final Logger log = Logger.getLogger(MTPacketizer.class);

	// The version of the current buffer coming up
	protected int IN_BUFFER_VERSION_NUMBER = 0;

	protected static final int IN_BUFFER_MIN_SIZE  = 4;
	protected static final int IN_BUFFER_MAX_SIZE  = 2200;
	protected static final int OUT_BUFFER_MAX_SIZE = 1100;

	protected static final int OUT_BUFFER_HEADER_SIZE = 1;
	/**
	 * 1100 - 1 = 1099 payload bytes per packet.
	 */
	protected static final int OUT_BUFFER_DATA_SIZE = OUT_BUFFER_MAX_SIZE - OUT_BUFFER_HEADER_SIZE;

	protected int seqNo    = 0;
	protected boolean newFrame  = true;

	/**
	 * Returns the version of the current incoming buffer.
	 */
	public int getCurrentVersionNumber()
	{
		return IN_BUFFER_VERSION_NUMBER;
	}

	@Override
	public int process(Buffer inBuf, Buffer outBuf)
	{
		if (inBuf.isEOM())
		{
			outBuf.setLength(0);
			outBuf.setFormat(outFormat);
			outBuf.setEOM(true);
			return BUFFER_PROCESSED_OK;
		}
		if (inBuf.isDiscard())
		{
			outBuf.setLength(0);
			outBuf.setFormat(outFormat);
			outBuf.setDiscard(true);
			return OUTPUT_BUFFER_NOT_FILLED;
		}

		// Get the input data
		int inLength  = inBuf.getLength();
		int inOffset  = inBuf.getOffset();
		// Inputs outside 4 to 2200 bytes are discarded. Only the maximum is checked again on each
		// re-offered remainder.
		if (newFrame && inLength < IN_BUFFER_MIN_SIZE)
		{
			log.warn("[process] Input buffer too small (" + inLength + "), min=" + IN_BUFFER_MIN_SIZE);
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		if (inLength > IN_BUFFER_MAX_SIZE)
		{
			log.warn("[process] Input buffer too large (" + inLength + "), max=" + IN_BUFFER_MAX_SIZE);
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		byte[] inData = (byte[])inBuf.getData();

		// Check if the output buffer needs to be allocated first
		byte[] outData = (byte[])outBuf.getData();
		if (outData == null || outData.length < OUT_BUFFER_MAX_SIZE)
		{
			outData = new byte[OUT_BUFFER_MAX_SIZE];
			outBuf.setData(outData);
		}

		outBuf.setFormat(outFormat);

		outBuf.setOffset(0);
		outBuf.setTimeStamp(inBuf.getTimeStamp());
		// seqNo counts output packets, not input frames.
		outBuf.setSequenceNumber(seqNo++);

		// Header byte marks the start of a new frame
		if (newFrame)
		{
			outData[0] = (byte)0x80;
		}
		else
		{
			outData[0] = 0;
		}

		// Check if the frame data needs to be split
		if (inLength > OUT_BUFFER_DATA_SIZE)
		{
			System.arraycopy(inData, inOffset, outData, OUT_BUFFER_HEADER_SIZE + 0,
					OUT_BUFFER_DATA_SIZE);
			outBuf.setLength(OUT_BUFFER_HEADER_SIZE + OUT_BUFFER_DATA_SIZE);
			inBuf.setLength(inLength - OUT_BUFFER_DATA_SIZE);
			inBuf.setOffset(inOffset + OUT_BUFFER_DATA_SIZE);

			outBuf.setFlags(outBuf.getFlags() & ~Buffer.FLAG_RTP_MARKER);
			newFrame = false;
			return INPUT_BUFFER_NOT_CONSUMED;
		}
		else
		{
			System.arraycopy(inData, inOffset, outData, OUT_BUFFER_HEADER_SIZE, inLength);
			outBuf.setLength(OUT_BUFFER_HEADER_SIZE + inLength);

			outBuf.setFlags(outBuf.getFlags() | Buffer.FLAG_RTP_MARKER);
			newFrame = true;
		}

		return BUFFER_PROCESSED_OK;
	}
}
