/*
 * Push stream for JPEG video on static RTP payload type 26 whose format follows the frame size.
 * Each read copies the latest pushed frame, scans it for the SOF0 size and rebuilds jpegFormat
 * when that size differs from the last one seen. It starts at 352x240, 3 frames per second and at
 * most 10000 bytes per frame.
 */
package com.briberia.streaming.tools;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.VideoFormat;

public class MTJpegStream extends MTPushBufferStream
{

	private Format jpegFormat = new VideoFormat(VideoFormat.JPEG, new Dimension(352, 240),
			10000,
			Format.byteArray,
			(float)3.0);
	
	/**
	 * The last decoded size is kept unrounded and compared with each new frame.
	 */
	private int last_w = 352;
	private int last_h = 240;

	public MTJpegStream(MTRawDataProducer mtrdp)
	{
		super(mtrdp);
		mediaType = MTPushBufferStream.MEDIA_TYPE_VIDEO;
	}

	public Format getFormat()
	{
		return jpegFormat;
	}
	
	public String getPayloadName()
	{
		return "JPEG";
	}
	
	public int getPayloadNumber()
	{
		return 26;
	}
	
	public String[] getPayloadParams()
	{
		return null;
	}
	
	private int seqNo = 0;
	
	public void read(Buffer buffer) throws IOException
	{
		byte[] outdata = (byte[])buffer.getData();

		if((outdata == null) || (outdata.length < _len))
			outdata = new byte[_len];
		
		System.arraycopy(_data, 0, outdata, 0, _len);
		// Runs before setFormat, so a changed size already reaches this same buffer.
		checkImageSize(outdata);
		
		buffer.setData(outdata);
		buffer.setOffset(0);
		buffer.setLength(_len);
		buffer.setFormat(jpegFormat);
		buffer.setTimeStamp(System.currentTimeMillis());
		buffer.setSequenceNumber(seqNo++);
		buffer.setFlags(0);
		buffer.setHeader(null);
	}
	
	// Reads the frame size from the SOF0 marker (0xFFC0) and updates the format when it changes
	private void checkImageSize(byte[] imag)
	{
        // Starting from the last size means a frame with no marker leaves the format unchanged.
        int h = last_h;
        int w = last_w;

        int limit = Math.min(_len, imag.length);

        // The bound i + 8 < limit keeps all nine header bytes in range. Height sits at i+5..i+6
        // and width at i+7..i+8, big-endian, so bytes 00 F0 01 60 give h=240 and w=352.
        loop:
		for(int i = 0; i + 8 < limit; i++)
		{
			if( ((imag[i] & 0xFF) == 0xFF) && ((imag[i+1] & 0xFF) == 0xC0) )
			{
				h  = (imag[i + 5] & 0xFF); h <<= 8;
				h += (imag[i + 6] & 0xFF);
				w  = (imag[i + 7] & 0xFF); w <<= 8;
				w += (imag[i + 8] & 0xFF);

				break loop;
			}
		}
		
		if((last_w != w) || (last_h != h))
		{
			last_w = w;
			last_h = h;
				
			updateFormat(last_w, last_h);
		}
	}

	private void updateFormat(int w, int h)
	{
		// round up to a multiple of 8
		w = (w+7)&~7;
		// For example 350 becomes 357 & ~7 = 352 and 241 becomes 248, while 240 stays 240.
		h = (h+7)&~7;
		
		jpegFormat = new VideoFormat(VideoFormat.JPEG, new Dimension(w, h),
				10000,
				Format.byteArray,
				(float)3.0);
	}

}
