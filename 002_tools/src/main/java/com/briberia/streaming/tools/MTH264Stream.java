/*
 * Push stream for H.264 video on dynamic RTP payload type 99, advertising packetization-mode=1 in
 * its fmtp line. Its read hands the latest pushed data to JMF with a nanosecond timestamp and a
 * rising sequence number.
 */
package com.briberia.streaming.tools;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.VideoFormat;

public class MTH264Stream extends MTPushBufferStream
{

	private Format h264Format = new VideoFormat("h264");
	private String[] payloadParams = new String[1];
	private int payloadNumber = 99;
	
	public MTH264Stream(MTRawDataProducer mtrdp)
	{
		super(mtrdp);
		mediaType = MTPushBufferStream.MEDIA_TYPE_VIDEO;
	}

	/**
	 * Accepted but ignored, since the single-argument format carries no frame rate.
	 */
	public void setFrameRate(int rate)
	{
	}

	public Format getFormat()
	{
		return h264Format;
	}
	
	public String getPayloadName()
	{
		return "H264";
	}
	
	public int getPayloadNumber()
	{
		return payloadNumber;
	}
	
	public String[] getPayloadParams()
	{
		// With payloadNumber 99 this yields "fmtp:99 packetization-mode=1".
		payloadParams[0] = "fmtp:" + payloadNumber + " " + "packetization-mode=1";
		return payloadParams;
	}
	
	private int seqNo = 0;
	
	public void read(Buffer buffer) throws IOException
	{
		byte[] outdata = (byte[])buffer.getData();
		
		// Reuses the caller's array when it is large enough for _len bytes.
		if((outdata == null) || (outdata.length < _len))
			outdata = new byte[_len];
		
		System.arraycopy(_data, 0, outdata, 0, _len);
		
		buffer.setData(outdata);
		buffer.setOffset(0);
		buffer.setLength(_len);
		buffer.setFormat(h264Format);
		
		long xx = System.currentTimeMillis();
		// milliseconds to nanoseconds
		buffer.setTimeStamp(xx * 1000000L);
		buffer.setSequenceNumber(seqNo++);
		buffer.setFlags(0);
		buffer.setHeader(null);
	}
	
}
