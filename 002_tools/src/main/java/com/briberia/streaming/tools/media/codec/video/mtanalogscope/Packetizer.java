/*
 * Registers the mtanalogscope encoding under RTP payload 119 at class load and turns mtanalogscope
 * frames into mtanalogscope/rtp using the inherited MTScopePacketizer.
 */
package com.briberia.streaming.tools.media.codec.video.mtanalogscope;

import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.media.codec.video.MTScopePacketizer;

/**
 * Packetizer for mtanalogscope frames (version 2): mtanalogscope -> mtanalogscope/rtp.
 */
public class Packetizer extends MTScopePacketizer
{
    public static final String PLUGIN_NAME = "MT Analog Scope Packetizer";
    public static final String CUSTOM      = "mtanalogscope";
    public static final String CUSTOM_RTP  = "mtanalogscope/rtp";
    /**
     * Goes in the top 2 bits of a frame's first byte, per MTScopeCodec; the depacketizer reads
     * this same constant.
     */
    public static final int    VERSION     = 2;
    public static final int    PAYLOAD_NUM = 119;

    /**
     * Runs once at class load, before any instance is used.
     */
    static
    {
        MTRtpHelper.addCustPayload(CUSTOM, PAYLOAD_NUM);
    }

    public Packetizer()
    {
        IN_BUFFER_VERSION_NUMBER = VERSION;
        setSupportedFormats(CUSTOM, CUSTOM_RTP);
    }

    public String getName()
    {
        return PLUGIN_NAME;
    }
}
