package com.briberia.stubs.device;

import com.briberia.streaming.tools.ApplicationDataStream;
import com.briberia.streaming.tools.MTRawDataProducer;

import javax.media.format.VideoFormat;

/**
 * Stands in for the line-21 (closed caption) stream class of the caption device's sender, which the
 * tree lacks: each producer slice is a run of EIA-608 byte pairs (at least two), handed on as is
 * to the line21 packetizer. Modelled on MTAnalogScopeStream; VBIPushDataSourceRTPRAA selects the
 * track by its appli-subtype attribute.
 */
public class MTLine21Stream extends ApplicationDataStream
{
    public MTLine21Stream(MTRawDataProducer mtrdp)
    {
	super(mtrdp);
	outputFormat = new VideoFormat("line21");
	payloadName = "LINE21";
	payloadParams = new String[] {ATTR_KEY_APPLI_MEDIA_SUBTYPE + "x-line21"};
    }
}
