package com.briberia.streaming.tools.media.codec.video.mth264;

import com.briberia.icontrol.tools.ThreadID;
import com.briberia.streaming.tools.media.codec.MTCodec;
import com.briberia.streaming.tools.media.codec.MTCodecControl;

import java.awt.Component;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

import org.apache.log4j.Logger;

/**
 * Copies each input buffer to the output as one H264 unit. It drops everything until an SPS
 * arrives, rebases timestamps on the first buffer, and counts gaps in sequence numbers.
 */
public class Depacketizer extends MTCodec {

	private static final Logger log = Logger.getLogger(Depacketizer.class);

	protected static final String PLUGIN_NAME = "MT H264 Depacketizer";

	protected static final String CUSTOM      = "M264";
	protected static final String CUSTOM_RTP  = "M264/RTP";
	protected static final String MEDIA_TYPE  = "StreamingVideo";

	/**
	 * -1 means no packet seen yet, so the first packet is never counted as a loss.
	 */
	private int  lastSeqNumber    = -1;
	/**
	 * 0 means not captured yet; the first non-zero input timestamp becomes the origin.
	 */
	protected long startTime      = 0;

	// codec SIZE
	private static final int TRANSPORT_HEADER_SIZE = 0;   // modify me if codec needs to add some transport header into each buffer (default is none)
	private static final int PAYLOAD_HEADER_SIZE   = 0;   // modify me if codec needs to add some transport header into each buffer (default is none)

	// constructor: defines supported input/output formats!
	public Depacketizer() 
	{
		// initialize version
		Packetizer.IN_BUFFER_VERSION_NUMBER = 0;
		// set now up by default supported formats
		setSupportedFormats(CUSTOM_RTP, CUSTOM);
	}

	// specify the name
	public String getName()
	{
		return PLUGIN_NAME;
	}

	// ============================  BEGIN OF PROCESSING PART ========================================

	private boolean newFrameExpected   = true;             // indicates if new frame (NAL type = 0x1 or 0x5) is expected
	/**
	 * The transport header is stripped only on the first pass over an input buffer. Later passes
	 * start at an offset already moved past it.
	 */
	private boolean newInputBuffer     = true;             // indicates if new input buffer (if input buffer not consumed, for example for big frame)
	/**
	 * Set by the first NAL of type 7 and cleared in open(), so each start drops data until the
	 * next SPS.
	 */
	private boolean isFirstFrameDetected = false; 			// used to discard first incomplete due to fragmentation
	private ThreadID thisThreadID      = null;

	/**
	 * Inputs larger than this are sent in pieces of this size.
	 */
	protected int outputBufSize     = 65536;
	protected InternalCodecControl internalCodecControl = new InternalCodecControl();

	// provide more convenient custom open
	public void open() throws ResourceUnavailableException
	{
		// default for each start
		newFrameExpected = true;
		lastSeqNumber = -1;
		// startTime is not reset here and carries over between opens.
		isFirstFrameDetected = false;
	}


	/*
	  Note that a process method implemented by a Codec is expected to:
		
		Adhere to the Format constraints set on the input and output Buffer.
		If the output Buffer is also the input Buffer, just make sure the 
			output constraints do not contradict the input constraints. 
		Return BUFFER_PROCESSED_OK or BUFFER_PROCESSED_FAILED, if it processed the current input buffer successfully or unsuccessfully, respectively.
		Return INPUT_BUFFER_NOT_CONSUMED, if it would like to read this buffer again, for another processing attempt.
		Return OUTPUT_BUFFER_NOT_FILLED, if it would like to be called again to further fill the current output buffer.
	 */

	// Method doProcess buffer
	public int process(Buffer inBuf, Buffer outBuf) 
	{
		// handle specific buffer flags
		if (inBuf.isEOM())
		{
			// Nothing to do. Mark outBuffer if necessary to be EOM and return.
			outBuf.setLength(0);
			outBuf.setEOM(true);
			return BUFFER_PROCESSED_OK;
		}
		// if buffer is tagged as discarded from processing, output it also as discarded
		else if (inBuf.isDiscard())
		{
			outBuf.setLength(0);
			outBuf.setFormat(outFormat);
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_OK | OUTPUT_BUFFER_NOT_FILLED;
		}

		// input
		int inLength   = inBuf.getLength();
		int inOffset   = inBuf.getOffset();
		if (log.isDebugEnabled())
		{
			if (thisThreadID == null)
				thisThreadID = new ThreadID();
			Thread me = Thread.currentThread();          
			log.debug("[process] - [" + ThreadID.get() + ", " + me.getPriority() + "] Buffer " + inBuf.getSequenceNumber() +  ", size = " + inLength);
		}

		if (inLength < TRANSPORT_HEADER_SIZE) 
		{
			log.warn("[process] Input buffer too small (" + inLength + "), min="+TRANSPORT_HEADER_SIZE);
			// reset
			newFrameExpected = true;
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}

		final byte[] inData = (byte[]) inBuf.getData();
		byte[] outData = (byte[])outBuf.getData();

		// NAL header follows the 4-byte start code
		final byte NALTypeOctet = inData[inOffset + 4];
		// The low 5 bits of the NAL header are nal_unit_type. This needs at least 5 bytes from
		// inOffset: the 4-byte start code plus the header byte.
		final byte NALTypeCode = (byte) ((NALTypeOctet) & 0x1F); //0001 1111
		log.debug("[process] Buffer " + inBuf.getSequenceNumber() + ", Length = " + inLength + ", NAL CODE = " + NALTypeCode);

		// if first frame not detected, look for a sps
		if (isFirstFrameDetected == false)
		{
			// stop discarding as soon as sps (NAL 7) detected
			if (NALTypeCode == 7) 
				isFirstFrameDetected = true;
		}

		// data allocate
		if ((outData == null) || (outData.length < outputBufSize))
		{
			// allocate bigger frame data
			outData = new byte[outputBufSize];
			outBuf.setData(outData);
		}

		// check if new input buffer: strip transport header
		if (newInputBuffer) 
		{
			inOffset += TRANSPORT_HEADER_SIZE;
			inLength -= TRANSPORT_HEADER_SIZE;
		}

		// if input bigger than max output, we need to split and process in a next buffer
		if (inLength > outputBufSize)
		{
			if (!isFirstFrameDetected)
			{
				lastSeqNumber = (int) inBuf.getSequenceNumber();
				outBuf.setDiscard(true);
				newInputBuffer = true;
				return BUFFER_PROCESSED_FAILED;
			}
			// A 70000-byte input goes out as 65536 bytes, then 4464 bytes on the next call.
			System.arraycopy(inData, inOffset, outData, 0, outputBufSize);
			outBuf.setLength(outputBufSize);
			outBuf.setOffset(0);
			outBuf.setSequenceNumber(inBuf.getSequenceNumber());
			if (startTime == 0)
				startTime = inBuf.getTimeStamp();
			outBuf.setTimeStamp(inBuf.getTimeStamp() - startTime);
			outBuf.setFlags((inBuf.getFlags() & ~Buffer.FLAG_RTP_TIME) | Buffer.FLAG_RELATIVE_TIME);

			// rollback a bit input buffer
			inBuf.setLength(inLength-outputBufSize);
			inBuf.setOffset(inOffset+outputBufSize);
			newInputBuffer = false; // buffer used
			log.debug("[process] INPUT BUFFER NOT CONSUMED");
			// The caller presents the same inBuf again, now starting at the unsent remainder.
			return INPUT_BUFFER_NOT_CONSUMED;
		}

		// copy all data
		System.arraycopy(inData, inOffset, outData, 0, inLength);
		outBuf.setLength(inLength);
		outBuf.setOffset(0);
		outBuf.setFlags(inBuf.getFlags());
		outBuf.setTimeStamp(inBuf.getTimeStamp());
		outBuf.setSequenceNumber(inBuf.getSequenceNumber());
		// Buffers dropped before the SPS can still set the origin, since this runs before that
		// check.
		if (startTime == 0)
			startTime = inBuf.getTimeStamp();

		// timestamps are made relative to the first buffer
		long ts = inBuf.getTimeStamp();
		// For example, origin 5000000000 and input 5040000000 give 40000000.
		ts -= startTime;
		outBuf.setTimeStamp(ts); // avoid too high timestamps for UTC, force relative

		// mark timestamps as relative instead of RTP time
		int flags = outBuf.getFlags() & ~Buffer.FLAG_RTP_TIME; // modify flags
		flags |= Buffer.FLAG_RELATIVE_TIME;
		outBuf.setFlags(flags);

		// check packet loss
		log.debug("[process] NEXT DATA OUTPUT SIZE = " + outBuf.getLength());
		int seqNumber = (int) inBuf.getSequenceNumber(); 
		if (lastSeqNumber == -1)
			lastSeqNumber = seqNumber;
		else
		{
			// RTP sequence numbers are 16 bits, so 65535 is followed by 0.
			int nextSeqNumber = (lastSeqNumber+1)& 0xFFFF;
			if (nextSeqNumber != seqNumber)
			{
				// update total packet lost
				int skippedCount = (short) (seqNumber-nextSeqNumber);
				if (skippedCount > 0)
					internalCodecControl.addSkippedPackets(skippedCount);

				log.warn("[process] H264 packet loss = " + skippedCount);
			}

			lastSeqNumber = seqNumber;
		}


		if (!isFirstFrameDetected) 
		{
			// discard
			log.debug("[process] NO FRAME DETECTED YET, DROPPING DATA");
			lastSeqNumber = seqNumber;  // always reset, to avoid lost packet detection
			outBuf.setDiscard(true);
			// Data before the SPS returns as discarded and failed, but still updates
			// lastSeqNumber.
			return BUFFER_PROCESSED_FAILED;
		} 

		if (isFirstFrameDetected) // reset "never" detected frame case
			newFrameExpected = true;                           // no more received frames until a new valid frame expected

		// buffer used
		newInputBuffer = true;

		// just return a frame
		return BUFFER_PROCESSED_OK;
	}

	// ============================  END OF PROCESSING PART ========================================

	// specify cool controls
	class InternalCodecControl implements MTCodecControl
	{
		private int totalPacketLostCount = 0;

		public void addSkippedPackets(int skippedCount)
		{
			totalPacketLostCount+=skippedCount;
		}

		public int getSkippedPacketCount()
		{
			return totalPacketLostCount;
		}

		// returns the Component associated with PacketLossControl
		public Component getControlComponent()
		{
			return null;
		}

		public String getMediaType()
		{
			return MEDIA_TYPE;
		}

		public String getCodecFormat()
		{
			return CUSTOM_RTP;
		}
	}


	// specify specific controls
	public Object[] getControls() {
		// Returns the parent's controls with the packet-loss control appended last.
		Object[] superCtrl = super.getControls();

		int length = superCtrl.length;
		Object[] thisCtrl = new Object[length+1];
		System.arraycopy(superCtrl, 0, thisCtrl, 0, length);
		thisCtrl[length] = internalCodecControl;
		return thisCtrl;
	}
}
