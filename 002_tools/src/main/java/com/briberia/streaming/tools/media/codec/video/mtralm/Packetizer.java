/*
 * Checks each MTRALM buffer and copies it whole into one RTP payload, with the marker flag set.
 * Loading the class registers payload number 118 for "mtralm" with the RTP helper. The header's
 * top two bits must hold version 2, and its low six bits give an entry count that fixes the exact
 * length at 4 header bytes plus 5 bytes per entry.
 */
package com.briberia.streaming.tools.media.codec.video.mtralm;

import javax.media.Buffer;

import com.briberia.streaming.tools.MTRtpHelper;

import org.apache.log4j.Logger;

/**
 * Copies complete MTRALM buffers into RTP payloads.
 */

public class Packetizer extends MTRALMCodec {
	
	private static final Logger log = Logger.getLogger(Packetizer.class);
	
	public static final int PAYLOAD_NUM = 118;
	
	static {
		MTRtpHelper.addCustPayload("mtralm", PAYLOAD_NUM);
	}
	
	public Packetizer() {
		super("mtralm", "mtralm/rtp");
	}
	
	public void close() { }
	
	public void reset() { }

	public int process(Buffer inBuf, Buffer outBuf) {
		
		// Check for skip buffers.
		if (inBuf.isEOM()) {
			outBuf.setLength(0);
			outBuf.setFormat(outFormat);
			outBuf.setEOM(true);
			return BUFFER_PROCESSED_OK;
		}
		if (inBuf.isDiscard()) {
			outBuf.setLength(0);
			outBuf.setFormat(outFormat);
			outBuf.setDiscard(true);
			return OUTPUT_BUFFER_NOT_FILLED;
		}
		
		int inLength = inBuf.getLength();
		int inOffset = inBuf.getOffset();
		
		// Nine bytes is a 4-byte header plus one 5-byte entry; this check also makes the header
		// byte read below exist.
		if (inLength < 9) {
			if (log.isDebugEnabled()) {
				log.debug("process - Input buffer too small, min=9");
			}
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		
		byte[] inData = (byte[])inBuf.getData();
		byte[] outData = (byte[])outBuf.getData();
		
		// retrieve version number
		int versionNumber = (inData[inOffset] >> 6) & 0x03;
		int almDataCount = inData[inOffset] & 0x3F;
		if (versionNumber != 2) {
			log.error("process - Input buffer has wrong version, current=2");
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		
		// verify buffer length
		int expectedBufferLength = 4 + 5 * almDataCount;
		// For example, a first byte of 0x82 gives version 2 and count 2, so the buffer must be
		// exactly 4 + 10 = 14 bytes.
		if (inLength != expectedBufferLength) {
			log.error("process - Input buffer has wrong size, expected=" + expectedBufferLength);
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		
		// expand the outbuf data if necessary
		if (outData == null || outData.length < (inLength)) {
			outData = new byte[inLength];
			outBuf.setData(outData);
		}
		
		// simply copy input buffer since it is the expected format
		System.arraycopy(inData, inOffset, outData, 0, inLength);
		
		outBuf.setFormat(outFormat);
		outBuf.setLength(inLength);
		outBuf.setOffset(0);
		outBuf.setTimeStamp(inBuf.getTimeStamp());
		
		// we only have 1 packet
		outBuf.setFlags(outBuf.getFlags() | Buffer.FLAG_RTP_MARKER);
		
		return BUFFER_PROCESSED_OK;
		
	}

}
