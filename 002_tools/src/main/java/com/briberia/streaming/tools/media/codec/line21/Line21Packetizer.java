/*
 * Registers the line21 encoding under RTP payload 121 when the class loads, and turns line21
 * buffers into line21/rtp using the packetizing inherited from MTPacketizer.
 */
package com.briberia.streaming.tools.media.codec.line21;

import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.media.codec.MTPacketizer;

/**
 * Packetizer for line 21 (closed caption) byte pairs: line21 -> line21/rtp.
 */
public class Line21Packetizer extends MTPacketizer
{
	public static final String PLUGIN_NAME = "MT Line21 Packetizer";
	public static final String CUSTOM      = "line21";
	public static final String CUSTOM_RTP  = "line21/rtp";
	public static final int    PAYLOAD_NUM = 121;

	/**
	 * Runs once at class load, so MTRtpHelper has the payload number before any instance is used.
	 */
	static
	{
		MTRtpHelper.addCustPayload(CUSTOM, PAYLOAD_NUM);
	}

	public Line21Packetizer()
	{
		setSupportedFormats(CUSTOM, CUSTOM_RTP);
	}

	public String getName()
	{
		return PLUGIN_NAME;
	}
}
