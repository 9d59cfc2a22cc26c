package com.briberia.streaming.tools;

import javax.media.format.VideoFormat;

/**
 * Analog scope (waveform) data: each producer slice is one mtanalogscope frame, handed on as is to
 * the mtanalogscope packetizer. The RTP payload number is dynamic.
 */
public class MTAnalogScopeStream extends ApplicationDataStream
{
    public MTAnalogScopeStream(MTRawDataProducer mtrdp)
    {
	super(mtrdp);
	outputFormat = new VideoFormat("mtanalogscope");
	payloadName = "MTANALOGSCOPE";
	payloadParams = new String[] {MTPushBufferStream.ATTR_KEY_APPLI_MEDIA_SUBTYPE + "x-mtanalogscope"};
    }
}
