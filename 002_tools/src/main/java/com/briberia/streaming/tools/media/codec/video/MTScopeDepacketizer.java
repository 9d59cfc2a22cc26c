package com.briberia.streaming.tools.media.codec.video;

import com.briberia.streaming.tools.media.util.scope.SourceInfo;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

import org.apache.log4j.Logger;

/**
 * Depacketisers common functionality for MTScope streams
 *
 */
public abstract class MTScopeDepacketizer extends MTScopeCodec 
{
	private static final Logger log = Logger.getLogger(MTScopeDepacketizer.class);
	
    // buffer sizes
    private static final int TRANSPORT_HEADER_SIZE = 1; // bytes
    /**
     * Byte 0's top 2 bits hold the version, and byte 2's top 3 bits hold the video format.
     */
    private static final int PAYLOAD_HEADER_SIZE = 4; // bytes
    /**
     * Largest assembled frame, payload header included. It matches the packetizer's input limit of
     * 2200 bytes.
     */
    private static final int ASSEMBLY_BUFFER_MAX_SIZE = 2200; // bytes

    // output format (10-bit samples in 16-bit big-endian words)
    private static final int OUTPUT_SAMPLE_SIZE = 2; // bytes
    private static final int SAMPLES_PER_BLOCK = 4;
    private static final int OUTPUT_BLOCK_SIZE = OUTPUT_SAMPLE_SIZE * SAMPLES_PER_BLOCK; // bytes

    // input format (10-bit samples)
    // "block" = 4 samples in 5 bytes: the low 8 bits of each sample in the
    // first 4 bytes, the upper 2 bits of the 4 samples packed in the fifth byte
    private static final int INPUT_BLOCK_SIZE = 5; // bytes

    // assembly of output data
    private boolean newFrameExpected = true;
    /**
     * Allocated in open(), so process must only run between open and close.
     */
    private byte[] assemblyBuffer = null;
    private int asmLength;

    // source format
    private int srcVideoFormat = -1;
    private int src_SPL;
    private int src_TLPM;

    /**
     * Initialise internal data structures
     */
    public void open() throws ResourceUnavailableException 
    {
        assemblyBuffer = new byte[ASSEMBLY_BUFFER_MAX_SIZE];
        asmLength = 0;
        newFrameExpected = true;
    }

    /**
     * Release internal data structures
     */
    public void close() 
    {
        assemblyBuffer = null;
    }

    /**
     * Process method interleaves and interprets input data and
     * metadata and returns a single output buffer.
     * 
     * @param inBuf buffer containing MTScope video data
     * @param outBuf decoded video data
     * @return codec processing flags
     */
    public int process(Buffer inBuf, Buffer outBuf) 
    {
        // end-of-media
        if (inBuf.isEOM()) 
        {
            outBuf.setLength(0);
            outBuf.setEOM(true);
            return BUFFER_PROCESSED_OK;
        }

        // need to allow sequence numbers to be seen
        if (inBuf.isDiscard()) 
        {
            outBuf.setLength(0);
            outBuf.setFormat(outFormat);
            outBuf.setDiscard(true);
            return OUTPUT_BUFFER_NOT_FILLED;
        }
        
        int inLength = inBuf.getLength();
        int inOffset = inBuf.getOffset();

        // minimum is that there is a transport header
        if (inLength < TRANSPORT_HEADER_SIZE) 
        {
            log.warn("[process] Input buffer too small (" + inLength + "), min=" + TRANSPORT_HEADER_SIZE);
            // clean up assembly and discard input
            asmLength = 0;
            newFrameExpected = true;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }

        byte[] inData = (byte[]) inBuf.getData();
        byte[] outData = (byte[]) outBuf.getData();

        // check for new frame flag
        if ((inData[inOffset] & 0x80) != 0) 
        {
            // Transport header bit 0x80 starts a frame. Any partial assembly is dropped, and
            // continuation fragments are accepted again.
            if (asmLength > 0) 
            {
                log.debug("[process] Discarding assembly buffer content");
            }
            asmLength = 0;
            newFrameExpected = false;
        }
        else 
        {
            // A continuation fragment without a frame in progress is rejected. Since
            // newFrameExpected stays set, every fragment up to the next frame start is dropped.
            if (newFrameExpected) 
            {
                log.warn("[process] New frame expected but not received");
                // clean up assembly and discard input
                asmLength = 0;
                newFrameExpected = true;
                outBuf.setDiscard(true);
                return BUFFER_PROCESSED_FAILED;
            }
        }
        // Only the bytes after the 1-byte transport header are assembled.
        inOffset += TRANSPORT_HEADER_SIZE;
        inLength -= TRANSPORT_HEADER_SIZE;

        // assemble input values, indicate failure if the assembly buffer will be exceeded
        if (inLength + asmLength > ASSEMBLY_BUFFER_MAX_SIZE) 
        {
            log.warn("[process] Input fragment too big (" + inLength
                + "), asmLength=" + asmLength + ", max_output=" + ASSEMBLY_BUFFER_MAX_SIZE);
            // Every failure path clears the assembly and waits for a new frame start, so a frame
            // is never resumed after an error.
            asmLength = 0;
            newFrameExpected = true;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }
        System.arraycopy(inData, inOffset, assemblyBuffer, asmLength, inLength);
        asmLength += inLength;

        // wait for next input buffer
        if ((inBuf.getFlags() & Buffer.FLAG_RTP_MARKER) == 0) 
        {
            // Fragments without the RTP marker are kept until the marker closes the frame.
            return OUTPUT_BUFFER_NOT_FILLED;
        }

        // parse payload header
        int versionNumber = (assemblyBuffer[0] >> 6) & 0x03;

        // check for enough assembled bytes
        if (asmLength < PAYLOAD_HEADER_SIZE)
        {
            // indicate full frame, but dropping it because too short
            log.warn("[process] Assembled inputs too small (" + asmLength + "), min=" + PAYLOAD_HEADER_SIZE);
            // clean up assembly and discard input
            asmLength = 0;
            newFrameExpected = true;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }

        if (versionNumber != IN_BUFFER_VERSION_NUMBER) 
        {
            // indicate full frame, but dropping it because version error
            log.warn("[process] Input buffer has wrong version (" + versionNumber + "), current=" + IN_BUFFER_VERSION_NUMBER);
            // clean up assembly and discard input
            asmLength = 0;
            newFrameExpected = true;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }

        // check if source video attributes need updating
        int videoFormat = (assemblyBuffer[2] >> 5) & 0x07;
        // Source sizes are looked up again only when the video format changes.
        if (videoFormat != srcVideoFormat) 
        {
            if (!updateSourceAttributes(videoFormat)) 
            {
                // clean up assembly and discard input
                asmLength = 0;
                newFrameExpected = true;
                outBuf.setDiscard(true);
                return BUFFER_PROCESSED_FAILED;
            }
        }

        // check for correct assembled size (excluding payload header)
        int size = asmLength - PAYLOAD_HEADER_SIZE;
        // After the header, the payload must be whole 5-byte blocks. A partial last block is still
        // sent as a full block.
        if ((size % INPUT_BLOCK_SIZE) != 0) 
        {
            log.warn("[process] Input buffer size inconsistent (" + asmLength + ")");
            // clean up assembly and discard input
            asmLength = 0;
            newFrameExpected = true;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }

        // check for correct assembled size according to video format
        int totalSamples = (src_SPL * src_TLPM);
        // Example: 10 samples give 2 full blocks and 2 residual samples, so 3 blocks (15 payload
        // bytes) are expected.
        int blocks = totalSamples / SAMPLES_PER_BLOCK;
        int lastBlockSampleNumber = totalSamples % SAMPLES_PER_BLOCK;
        int totalBlocks = blocks + (lastBlockSampleNumber > 0 ? 1 : 0);
        if ((size / INPUT_BLOCK_SIZE) != totalBlocks) 
        {
            log.warn("[process] Input buffer size inconsistent with video format");
            log.debug("[process] asmLength=" + asmLength + ", inLength=" + inLength
                + ", size=" + size + ", totalBlocks=" + totalBlocks);
            // clean up assembly and discard input
            asmLength = 0;
            newFrameExpected = true;
            outBuf.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }

        // prepare output buffer format
        int reqSize = PAYLOAD_HEADER_SIZE + (totalBlocks * OUTPUT_BLOCK_SIZE);
        // Sized for whole blocks, 4 + 3 x 8 = 28 in the example, although residual samples write
        // only 2 bytes each (24 in total). The array is replaced only when too small.
        if (outData == null || outData.length < reqSize) 
        {
            outData = new byte[reqSize];
            outBuf.setData(outData);
        }

        // copy and separate output data
        int outOffset = 0;
        // Each block b0..b4 yields four big-endian words. Sample k takes its low byte from bk and
        // its top 2 bits from b4, with sample 0 in the highest pair. Example: 11 22 33 44 E4 gives
        // 0311 0222 0133 0044.
        int asmOffset = 0;

        // 1) copy payload header
        System.arraycopy(assemblyBuffer, asmOffset, outData, outOffset, PAYLOAD_HEADER_SIZE);
        outOffset += PAYLOAD_HEADER_SIZE;
        asmOffset += PAYLOAD_HEADER_SIZE;

        // 2) copy complete blocks from input stream
        for (int i = 0; i < blocks; ++i) 
        {
            // assembly buffer contains INPUT_BLOCK_SIZE bytes per block
            // output is OUTPUT_BLOCK_SIZE bytes in separate 16-bit big-endian words
            outData[outOffset + 0] = (byte) ((assemblyBuffer[asmOffset + 4] >> 6) & 0x03);
            outData[outOffset + 1] = assemblyBuffer[asmOffset + 0];
            outData[outOffset + 2] = (byte) ((assemblyBuffer[asmOffset + 4] >> 4) & 0x03);
            outData[outOffset + 3] = assemblyBuffer[asmOffset + 1];
            outData[outOffset + 4] = (byte) ((assemblyBuffer[asmOffset + 4] >> 2) & 0x03);
            outData[outOffset + 5] = assemblyBuffer[asmOffset + 2];
            outData[outOffset + 6] = (byte) ((assemblyBuffer[asmOffset + 4] >> 0) & 0x03);
            outData[outOffset + 7] = assemblyBuffer[asmOffset + 3];

            // advance to next set of packetized and aggregated blocks
            asmOffset += INPUT_BLOCK_SIZE;
            outOffset += OUTPUT_BLOCK_SIZE;
        }

        // 3) copy residual samples, if any
        if (lastBlockSampleNumber > 0) 
        {
            for (int i = 0; i < lastBlockSampleNumber; ++i) 
            {
                // Residual samples use the same bit positions as a full block. The fifth byte
                // exists because the size check required whole blocks.
                outData[outOffset + 0] = (byte) ((assemblyBuffer[asmOffset + 4] >> (2 * (3 - i))) & 0x03);
                outData[outOffset + 1] = assemblyBuffer[asmOffset + i];
                outOffset += OUTPUT_SAMPLE_SIZE;
            }
            // advance to next set of packetized and aggregated blocks
            asmOffset += INPUT_BLOCK_SIZE;
        }

        // update Buffer objects
        outBuf.setLength(outOffset);
        // The length counts the bytes actually written, which is less than reqSize when residual
        // samples exist.
        outBuf.setOffset(0);
        // Input flags, the RTP marker included, are copied to the output.
        outBuf.setFlags(inBuf.getFlags());
        outBuf.setTimeStamp(inBuf.getTimeStamp());
        outBuf.setSequenceNumber(inBuf.getSequenceNumber());

        // accept next assembly
        asmLength = 0;
        newFrameExpected = true;
        return BUFFER_PROCESSED_OK;
    }

    private boolean updateSourceAttributes(int newVideoFormat) 
    {
        // The format is recorded before the lookup and reset to -1 on failure, so the next frame
        // retries it.
        srcVideoFormat = newVideoFormat;
        try 
        {
            src_SPL = SourceInfo.getSamplesPerLine(srcVideoFormat);
            src_TLPM = SourceInfo.getLinesPerMeasurement(srcVideoFormat);
        }
        catch (IllegalArgumentException e) 
        {
            log.warn("[updateSourceAttributes] Illegal video format (" + srcVideoFormat + ")");
            srcVideoFormat = -1;
            return false;
        }
        if (src_SPL < 1 || src_TLPM < 1)
        {
            // Counts below 1 would break the block arithmetic, so they raise an error instead of
            // dropping a frame.
            throw new InternalError("SPL < 1 or TLPM < 1");
        }
        return true;
    }
}
