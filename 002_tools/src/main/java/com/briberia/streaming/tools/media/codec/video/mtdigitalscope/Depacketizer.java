/*
 * Turns mtdigitalscope/rtp back into mtdigitalscope frames using MTScopeDepacketizer.
 */
package com.briberia.streaming.tools.media.codec.video.mtdigitalscope;

import com.briberia.streaming.tools.media.codec.video.MTScopeDepacketizer;

/**
 * Depacketizer for mtdigitalscope frames (version 0): mtdigitalscope/rtp -> mtdigitalscope.
 */
public class Depacketizer extends MTScopeDepacketizer
{
    public static final String PLUGIN_NAME = "MT Digital Scope Depacketizer";

    public Depacketizer()
    {
        // Taken from the packetizer's constant, so both ends use version 0 for this format.
        IN_BUFFER_VERSION_NUMBER = Packetizer.VERSION;
        setSupportedFormats(Packetizer.CUSTOM_RTP, Packetizer.CUSTOM);
    }

    public String getName()
    {
        return PLUGIN_NAME;
    }
}
