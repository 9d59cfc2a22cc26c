/*
 * Push stream for MPEG audio at 44.1 kHz on static RTP payload type 14, whose read hands the
 * latest pushed data to JMF with a millisecond timestamp and a sequence number that stays at or
 * below 65001.
 */
package com.briberia.streaming.tools;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

public class MTMpegAudioStream extends MTPushBufferStream
{
	private Format mp3Format = new AudioFormat(AudioFormat.MPEGLAYER3, 
			44100, 
			-1, 
			-1, 
			-1, 
			1);

	public MTMpegAudioStream(MTRawDataProducer mtrdp)
	{
		super(mtrdp);
		mediaType = MTPushBufferStream.MEDIA_TYPE_AUDIO;
	}
	
	public Format getFormat()
	{
		return mp3Format;
	}

	public String getPayloadName()
	{
		return "MPEGAUDIO";
	}

	public int getPayloadNumber()
	{
		return 14;
	}

	public String[] getPayloadParams()
	{
		return null;
	}
	
	public void read(Buffer buffer) throws IOException
	{
		byte[] outdata = (byte[])buffer.getData();

		if((outdata == null) || (outdata.length < _len))
			outdata = new byte[_len];
		
		System.arraycopy(_data, 0, outdata, 0, _len);
		
		buffer.setData(outdata);
		buffer.setOffset(0);
		buffer.setLength(_len);
		buffer.setFormat(mp3Format);
		buffer.setTimeStamp(System.currentTimeMillis());
		// The number is stamped before the update below. After 65001 is used the counter resets to
		// 0 and then increments, so the next read gets 1 and 0 appears only on the first read.
		buffer.setSequenceNumber(seqNo);
		buffer.setFlags(0);
		buffer.setHeader(null);
		
		// wrap the sequence number
		if(seqNo > 65000)
			seqNo = 0;
		seqNo++;
	}
	
	private int seqNo = 0;

}
