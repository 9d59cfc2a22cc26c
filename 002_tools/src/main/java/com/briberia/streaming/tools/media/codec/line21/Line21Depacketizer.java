package com.briberia.streaming.tools.media.codec.line21;

import javax.media.Buffer;

import com.briberia.streaming.tools.media.codec.MTDepacketizer;

/**
 * Depacketizer for line 21 data: line21/rtp -> line21. Line21Renderer hands the whole data array
 * to its component, so each output array holds exactly the payload.
 */
public class Line21Depacketizer extends MTDepacketizer
{
	public static final String PLUGIN_NAME = "MT Line21 Depacketizer";

	public Line21Depacketizer()
	{
		setSupportedFormats(Line21Packetizer.CUSTOM_RTP, Line21Packetizer.CUSTOM);
	}

	public String getName()
	{
		return PLUGIN_NAME;
	}

	@Override
	public int process(Buffer inBuf, Buffer outBuf)
	{
		int rc = super.process(inBuf, outBuf);
		if (rc == BUFFER_PROCESSED_OK && !outBuf.isEOM())
		{
			byte[] payload = new byte[outBuf.getLength()];
			System.arraycopy((byte[])outBuf.getData(), outBuf.getOffset(), payload, 0, payload.length);
			outBuf.setData(payload);
			outBuf.setOffset(0);
			outBuf.setFormat(outFormat);
		}
		return rc;
	}
}
