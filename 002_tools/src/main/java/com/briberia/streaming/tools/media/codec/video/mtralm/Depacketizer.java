package com.briberia.streaming.tools.media.codec.video.mtralm;

import java.util.Vector;

import javax.media.Buffer;

import org.apache.log4j.Logger;

/**
 * Splits each packet into 9-byte buffers, one per 5-byte entry, each led by the packet's 4-byte
 * header. These are returned one per call from outputQueue. Spent buffers go to emptyQueue and are
 * reused.
 */
public class Depacketizer extends MTRALMCodec {
	
	private static final Logger log = Logger.getLogger(Depacketizer.class);
	
	private static final int OUTPUT_BUFFER_SIZE = 9;
	
	private Vector outputQueue = new Vector();
	private Vector emptyQueue = new Vector();
	private byte[] stoHeader = new byte[4];
	
	public Depacketizer() {
		super("mtralm/rtp", "mtralm");
	}
	
	public void close() {
		reset();
	}

	public void reset() {
		outputQueue.clear();
		emptyQueue.clear();
	}

	public int process(Buffer inBuf, Buffer outBuf) {
		
		// Check for skip buffers.
		if (inBuf.isEOM()) {
			outBuf.setLength(0);
			outBuf.setEOM(true);
			return BUFFER_PROCESSED_OK;
		}
		
		// first check if there's still data in the queue
		if (outputQueue.size() > 0) {
			Buffer buf = (Buffer)outputQueue.firstElement();
			outputQueue.removeElementAt(0);

			// Swapping arrays instead of copying hands the queued data to outBuf and returns
			// outBuf's old array to the pool.
			Object outData = outBuf.getData();
			outBuf.setData(buf.getData());
			buf.setData(outData);
			
			Object outHeader = outBuf.getHeader();
			outBuf.setHeader(buf.getHeader());
			buf.setHeader(outHeader);
			
			outBuf.setOffset(buf.getOffset());
			outBuf.setLength(buf.getLength());
			outBuf.setFlags(buf.getFlags());
			outBuf.setTimeStamp(buf.getTimeStamp());
			outBuf.setSequenceNumber(buf.getSequenceNumber());
			
			outBuf.setFormat(outFormat);
			
			emptyQueue.addElement(buf);
			
			// While buffers remain, INPUT_BUFFER_NOT_CONSUMED brings the same input back. That
			// input is not parsed again because the queue is drained first.
			if (outputQueue.size() == 0)
				return BUFFER_PROCESSED_OK;
			else
				return INPUT_BUFFER_NOT_CONSUMED | BUFFER_PROCESSED_OK;
		}
		
		byte[] inData = (byte[])inBuf.getData();
		int inLength = inBuf.getLength();
		int inOffset = inBuf.getOffset();
		long inTimeStamp = inBuf.getTimeStamp();
		int inFlags = inBuf.getFlags();
		long inSeqNo = inBuf.getSequenceNumber();
		
		// One 4-byte header plus one 5-byte entry; this also rules out reading the first byte of
		// an empty buffer.
		if (inLength < OUTPUT_BUFFER_SIZE) {
			log.error("process - Input buffer too small, min=" + OUTPUT_BUFFER_SIZE);
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		
		// retrieve version number
		int versionNumber = (inData[inOffset] >> 6) & 0x03;
		// The low six bits give the entry count, from 0 to 63. For example, 3 entries need exactly
		// 4 + 3 * 5 = 19 bytes.
		int almDataCount = inData[inOffset] & 0x3F;
		if (versionNumber != 2) {
			log.error("process - Input buffer has wrong version, current=2");
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}

		// verify buffer length
		if (inLength != (4 + 5 * almDataCount)) {
			log.error("process - Input buffer has wrong size, expected=" + (4 + 5 * almDataCount));
			outBuf.setDiscard(true);
			return BUFFER_PROCESSED_FAILED;
		}
		
		// retrieve the header part of the buffer
		// Only the version bits are kept, with a count of 1: each split buffer holds one entry.
		stoHeader[0] = (byte)((inData[inOffset] & 0xC0) | 1);
		stoHeader[1] = inData[inOffset + 1];
		stoHeader[2] = inData[inOffset + 2];
		stoHeader[3] = inData[inOffset + 3];
		
		// increment offset past header
		inOffset += 4;
		inLength -= 4;
		
		while (inLength >= 5) {
			
			Buffer newBuf = null;
			byte[] newData = null;
			if (emptyQueue.size() > 0) {
				newBuf = (Buffer)emptyQueue.firstElement();
				emptyQueue.removeElementAt(0);
				newData = (byte[])newBuf.getData();
			}
			else {
				newBuf = new Buffer();
			}
			
			// check if the data array is missing or too small
			if (newData == null || newData.length < OUTPUT_BUFFER_SIZE) {
				newData = new byte[OUTPUT_BUFFER_SIZE];
			}

			// copy the STO header
			System.arraycopy(stoHeader, 0, newData, 0, 4);
			
			// copy the inData
			System.arraycopy(inData, inOffset, newData, 4, 5);

			// set the outBuf
			newBuf.setData(newData);
			newBuf.setOffset(0);
			newBuf.setLength(OUTPUT_BUFFER_SIZE);
			newBuf.setFlags(inFlags);
			newBuf.setTimeStamp(inTimeStamp);
			newBuf.setSequenceNumber(inSeqNo);
			
			// add the new buffer to our queue
			outputQueue.addElement(newBuf);
			
			// increment the inOffset
			inOffset += 5;
			
			// subtract inLength
			inLength -= 5;
			
	    }
		
		// The input stays unconsumed. The following calls emit the queued buffers, and the last of
		// them consumes it.
		return INPUT_BUFFER_NOT_CONSUMED | OUTPUT_BUFFER_NOT_FILLED;
		
	}

}
