/*
 * Turns mtanalogscope/rtp back into mtanalogscope frames using MTScopeDepacketizer.
 */
package com.briberia.streaming.tools.media.codec.video.mtanalogscope;

import com.briberia.streaming.tools.media.codec.video.MTScopeDepacketizer;

/**
 * Depacketizer for mtanalogscope frames (version 2): mtanalogscope/rtp -> mtanalogscope.
 */
public class Depacketizer extends MTScopeDepacketizer
{
    public static final String PLUGIN_NAME = "MT Analog Scope Depacketizer";

    public Depacketizer()
    {
        // Taken from the packetizer's constant, so both ends use version 2 for this format.
        IN_BUFFER_VERSION_NUMBER = Packetizer.VERSION;
        setSupportedFormats(Packetizer.CUSTOM_RTP, Packetizer.CUSTOM);
    }

    public String getName()
    {
        return PLUGIN_NAME;
    }
}
