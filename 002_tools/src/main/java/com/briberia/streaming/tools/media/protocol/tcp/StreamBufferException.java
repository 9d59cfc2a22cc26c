/*
 * Checked exception that StreamBuffer.add throws on memory overflow or negative delay.
 */
package com.briberia.streaming.tools.media.protocol.tcp;

public class StreamBufferException extends Exception {
	public StreamBufferException(String inDesc){
		super(inDesc);
	}
}
