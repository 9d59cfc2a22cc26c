/*
 * Push stream for AAC audio in MPEG4-GENERIC RTP payloads, 48 kHz stereo on dynamic payload type
 * 117, whose read hands the latest pushed data to JMF as one buffer.
 */
package com.briberia.streaming.tools;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

public class MTAdtsAudioStream extends MTPushBufferStream
{

	private Format adtsFormat = new AudioFormat("MPEG4-GENERIC", 48000.0, -1, 2, -1, 1);
	private String[] payloadParams = new String[1];
	private int payloadNumber = 117;
	
	public MTAdtsAudioStream(MTRawDataProducer mtrdp)
	{
		super(mtrdp);
		mediaType = MTPushBufferStream.MEDIA_TYPE_AUDIO;
	}
	
	public Format getFormat()
	{
		return adtsFormat;
	}
	
	public String getPayloadName()
	{
		return "MPEG4-GENERIC";
	}
	
	public int getPayloadNumber()
	{
		return payloadNumber;
	}
	
	/**
	 * Rebuilds the single fmtp attribute on each call from payloadNumber and returns the same
	 * array every time, so all callers share it.
	 */
	public String[] getPayloadParams()
	{
		payloadParams[0] = "fmtp:" + payloadNumber + " " + "streamtype=5;" + 
							"profile-levelid=1;" +
							"mode=AAC-hbr;" + 
							"sizelength=13;" + 
							"indexlength=3;" + 
							"indexdeltalength=3;" + 
							"config=1190";
		return payloadParams;
	}
	
	private int seqNo = 0;
	
	public void read(Buffer buffer) throws IOException
	{
		byte[] outdata = (byte[])buffer.getData();
		
		// Reuses the caller's array only when it can hold _len bytes.
		if((outdata == null) || (outdata.length < _len))
			outdata = new byte[_len];
		
		System.arraycopy(_data, 0, outdata, 0, _len);
		
		buffer.setData(outdata);
		buffer.setOffset(0);
		buffer.setLength(_len);
		buffer.setFormat(adtsFormat);
		// Uses the wall-clock value in milliseconds as it is.
		buffer.setTimeStamp(System.currentTimeMillis());
		// Sequence numbers start at 0 and rise by one per read, with no wrap in this class.
		buffer.setSequenceNumber(seqNo++);
		buffer.setFlags(0);
		buffer.setHeader(null);
	}
	
}
