package com.briberia.stubs.device;

import com.briberia.streaming.tools.ApplicationDataStream;
import com.briberia.streaming.tools.MTRawDataProducer;

import javax.media.format.VideoFormat;

/**
 * Stands in for the digital (SDI) line-scope stream class of the scope device's sender, which the
 * tree lacks: each producer slice is one mtdigitalscope frame, handed on as is to the
 * mtdigitalscope packetizer. Modelled on MTAnalogScopeStream; DefaultTrackSelectors' digital-scope
 * selector looks for its appli-subtype attribute.
 */
public class MTDigitalScopeStream extends ApplicationDataStream
{
    public MTDigitalScopeStream(MTRawDataProducer mtrdp)
    {
	super(mtrdp);
	outputFormat = new VideoFormat("mtdigitalscope");
	payloadName = "MTDIGITALSCOPE";
	payloadParams = new String[] {ATTR_KEY_APPLI_MEDIA_SUBTYPE + "x-mtdigitalscope"};
    }
}
