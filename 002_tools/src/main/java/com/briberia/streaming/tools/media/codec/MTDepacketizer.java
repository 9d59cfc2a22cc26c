package com.briberia.streaming.tools.media.codec;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

import org.apache.log4j.Logger;

/**
 * Rebuilds frames from packets whose first byte is a header. Bit 0x80 in that byte marks the start
 * of a frame, as written by MTPacketizer. Payloads longer than outputBufSize are emitted over
 * several calls.
 */
public abstract class MTDepacketizer extends MTCodec
{
	private static final Logger log = Logger.getLogger(MTDepacketizer.class);

	private static final int TRANSPORT_HEADER_SIZE = 1;
	private static final int PAYLOAD_HEADER_SIZE   = 1;

	private boolean newFrameExpected = true;
	/**
	 * False while the same input buffer is being re-offered after a partial copy. Its header byte
	 * has already been skipped by then.
	 */
	private boolean newInputBuffer = true;

	// Default size
	protected int outputBufSize = 2200;

	@Override
	public void open() throws ResourceUnavailableException
	{
		newFrameExpected = true;
	}

	@Override
	public int process(Buffer inBuf, Buffer outBuf)
	{
		if (inBuf.isEOM())
		{
			outBuf.setLength(0);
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
		// An empty input cannot hold the header byte. The frame state is reset so the next packet
		// must start a frame.
		if (inLength < TRANSPORT_HEADER_SIZE)
		{
			log.warn("[process] Input buffer too small (" + inLength + "), min=" + TRANSPORT_HEADER_SIZE);
			newFrameExpected = true;
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		byte[] inData = (byte[])inBuf.getData();
		byte[] outData = (byte[])outBuf.getData();

		if (outData == null || outData.length < outputBufSize)
		{
			outData = new byte[outputBufSize];
			outBuf.setData(outData);
		}

		// Check if a new packet starts a new frame
		if (newInputBuffer && (inData[inOffset] & 0x80) != 0)
		{
			newFrameExpected = false;
		}
		else if (newFrameExpected)
		{
			// We were expecting a new frame, but didn't get one
			log.warn("[process] New frame expected but not received");
			newFrameExpected = true;
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}

		if (newInputBuffer)
		{
			// Skip the payload header
			inOffset++;
			inLength--;
		}

		// Copy as much as will fit to the output buffer
		if (inLength > outputBufSize)
		{
			System.arraycopy(inData, inOffset, outData, 0, outputBufSize);
			outBuf.setLength(outputBufSize);
			outBuf.setOffset(0);
			outBuf.setFlags(inBuf.getFlags());
			outBuf.setTimeStamp(inBuf.getTimeStamp());
			outBuf.setSequenceNumber(inBuf.getSequenceNumber());
			inBuf.setLength(inLength - outputBufSize);
			inBuf.setOffset(inOffset + outputBufSize);
			// Retry the same input buffer since there's more to take from it
			newInputBuffer = false;
			return INPUT_BUFFER_NOT_CONSUMED;
		}
		// Copy the whole input to the output buffer
		else
		{
			System.arraycopy(inData, inOffset, outData, 0, inLength);
			outBuf.setLength(inLength);
			outBuf.setOffset(0);
			outBuf.setFlags(inBuf.getFlags());
			outBuf.setTimeStamp(inBuf.getTimeStamp());
			outBuf.setSequenceNumber(inBuf.getSequenceNumber());
		}

		// Indicate that we're ready to pick up a new packet next time
		newFrameExpected = true;
		newInputBuffer    = true;

		return BUFFER_PROCESSED_OK;
	}
}
