package com.briberia.streaming.tools.media.codec.video;

import javax.media.Buffer;

import org.apache.log4j.Logger;

/**
 * Packetisers common functionality for MTScope streams
 *
 */
public abstract class MTScopePacketizer extends MTScopeCodec 
{
	private static final Logger log = Logger.getLogger(MTScopePacketizer.class);
    /**
     * Incremented for every output packet, continuation packets included, so it numbers packets
     * rather than frames.
     */
    private int seqNo = 0; // sequence number for packets in the stream

    // assembly of output data
    private boolean newFrame = true;

    /**
     * Provide JMF with a common interface for multiple MTScope packetizers.
     * 
     * @param inBuf MTScope video data
     * @param outBuf packetized aggregate of MTScope video stream packets
     * @return codec processing flags
     */
    public int process(Buffer inBuf, Buffer outBuf) {
        // end-of-media
        if (inBuf.isEOM()) 
        {
            outBuf.setLength(0);
            outBuf.setFormat(outFormat);
            outBuf.setEOM(true);
            return BUFFER_PROCESSED_OK;
        }

        // need to allow sequence numbers to be seen
        if (inBuf.isDiscard()) {
            outBuf.setLength(0);
            outBuf.setFormat(outFormat);
            outBuf.setDiscard(true);
            return OUTPUT_BUFFER_NOT_FILLED;
        }

        int inLength = inBuf.getLength();
        // A frame must hold at least the 4-byte payload header and at most 2200 bytes, the
        // depacketizer's assembly limit.
        int inOffset = inBuf.getOffset();

        // check for sane amounts of data
        if (newFrame && inLength < 4) 
        {
            log.warn("[process] Input buffer too small (" + inLength + "), min=" + 4);
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }
        if (inLength > 2200) 
        {
            log.warn("[process] Input buffer too large (" + inLength + "), max=" + 2200);
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }

        byte[] inData = (byte[]) inBuf.getData();
        byte[] outData = (byte[]) outBuf.getData();

        // check the format of first input buffer in a new frame
        if (newFrame) 
        {
            // Only a frame's first fragment starts with the payload header; later ones begin
            // mid-frame, so only the first is version-checked.
            int versionNumber = ((inData[inOffset] >> 6) & 0x03);
            if (versionNumber != IN_BUFFER_VERSION_NUMBER) 
            {
                log.warn("[process] Input buffer has wrong version (" + versionNumber +
                        "), current=" + IN_BUFFER_VERSION_NUMBER + ", inOffset=" + inOffset);
                outBuf.setDiscard(true);
                return BUFFER_PROCESSED_FAILED;
            }
        }

        // fill output buffer (1 byte transport header + up to 1099 bytes of data)
        if (outData == null || outData.length < 1100) 
        {
            // Each output packet is 1 transport header byte plus at most 1099 data bytes.
            outData = new byte[1100];
            outBuf.setData(outData);
        }

        // update Buffer objects with same things in common
        outBuf.setFormat(outFormat);
        outBuf.setOffset(0);
        outBuf.setTimeStamp(inBuf.getTimeStamp());
        outBuf.setSequenceNumber(seqNo++);

        // transport header: new frame flag
        int outOffset = 0;
        if (newFrame) 
        {
            // 0x80 marks the first fragment, which tells the depacketizer to restart assembly.
            outData[outOffset++] = (byte) 0x80; // start new packet
        }
        else 
        {
            outData[outOffset++] = 0x00;
        }

        // check for overflow of output buffer
        if (inLength > 1099) 
        {
            // copy to output buffer
            System.arraycopy(inData, inOffset, outData, outOffset, 1099);

            // update Buffer objects to differentiate buffers
            outBuf.setLength(1100);
            // Shrinking the input and returning INPUT_BUFFER_NOT_CONSUMED makes the framework call
            // again with the rest. Example: 2200 bytes go out as 1099, 1099 and 2, and only the
            // last carries the marker.
            inBuf.setLength(inLength - 1099);
            inBuf.setOffset(inOffset + 1099);
            // The marker stays clear until the final fragment, so the depacketizer keeps
            // assembling.
            outBuf.setFlags(outBuf.getFlags() & ~Buffer.FLAG_RTP_MARKER); // reset
            newFrame = false;
            return INPUT_BUFFER_NOT_CONSUMED;
        }
        else 
        {
            // copy to output buffer
            System.arraycopy(inData, inOffset, outData, outOffset, inLength);

            // update Buffer objects
            outBuf.setLength(outOffset + inLength);
            outBuf.setFlags(outBuf.getFlags() | Buffer.FLAG_RTP_MARKER); // end of frame
            newFrame = true;
            return BUFFER_PROCESSED_OK;
        }
    }
}
