/*
 * Registers the mtdigitalscope encoding under RTP payload 120 at class load and turns
 * mtdigitalscope frames into mtdigitalscope/rtp using the inherited MTScopePacketizer.
 */
package com.briberia.streaming.tools.media.codec.video.mtdigitalscope;

import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.media.codec.video.MTScopePacketizer;

/**
 * Packetizer for mtdigitalscope frames (version 0): mtdigitalscope -> mtdigitalscope/rtp.
 */
public class Packetizer extends MTScopePacketizer
{
    public static final String PLUGIN_NAME = "MT Digital Scope Packetizer";
    public static final String CUSTOM      = "mtdigitalscope";
    public static final String CUSTOM_RTP  = "mtdigitalscope/rtp";
    /**
     * Goes in the top 2 bits of a frame's first byte, per MTScopeCodec; the depacketizer reads
     * this same constant.
     */
    public static final int    VERSION     = 0;
    public static final int    PAYLOAD_NUM = 120;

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
