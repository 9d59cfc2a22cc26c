package com.briberia.streaming.tools;

import javax.media.format.VideoFormat;

/**
 * Audio level meter (RALM) data: each producer slice is one mtralm buffer, handed on as is to the
 * mtralm packetizer. The RTP payload number is dynamic.
 */
public class MTAudioMeterDataStream extends ApplicationDataStream
{
    public MTAudioMeterDataStream(MTRawDataProducer mtrdp)
    {
	super(mtrdp);
	outputFormat = new VideoFormat("mtralm");
	payloadName = "MTRALM";
	payloadParams = new String[] {MTPushBufferStream.ATTR_KEY_APPLI_MEDIA_SUBTYPE + "x-mtralm"};
    }
}
