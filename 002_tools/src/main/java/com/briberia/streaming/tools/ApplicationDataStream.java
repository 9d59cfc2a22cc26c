/*
 * Base push stream for application-type RTP payloads, where read copies the latest data held by
 * MTPushBufferStream into the JMF buffer, tagged with outputFormat and a rising sequence number.
 * The payload number stays at -1, and the name, params and format stay null, until something
 * assigns the protected fields.
 */
package com.briberia.streaming.tools;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.VideoFormat;

public class ApplicationDataStream extends MTPushBufferStream
{
    protected int payloadNumber = -1;
    protected String payloadName;
    protected String[] payloadParams;
    protected javax.media.format.VideoFormat outputFormat;

    protected int seqNo = 0;

    public ApplicationDataStream(MTRawDataProducer mtrdp)
    {
	super(mtrdp);
	mediaType = MTPushBufferStream.MEDIA_TYPE_APPLI;
    }

    public Format getFormat()
    {
	return outputFormat;
    }

    public String getPayloadName()
    {
	return payloadName;
    }

    public int getPayloadNumber()
    {
	return payloadNumber;
    }

    public String[] getPayloadParams()
    {
	return payloadParams;
    }
    
    public void read(Buffer buffer) throws IOException
    {
	byte[] outdata = (byte[])buffer.getData();

	// Reuses the caller's array when it can hold _len bytes and allocates otherwise; a larger
	// array is kept as is, and setLength marks how much of it is valid.
	if((outdata == null) || (outdata.length < _len))
	    outdata = new byte[_len];
	
	System.arraycopy(_data, 0, outdata, 0, _len);
	
	buffer.setData(outdata);
	buffer.setOffset(0);
	buffer.setLength(_len);
	buffer.setFormat(outputFormat);
	// in nanoseconds, as JMF reads it (its RTP sender takes ts * 90 / 1,000,000)
	buffer.setTimeStamp(System.currentTimeMillis() * 1000000L);
	buffer.setSequenceNumber(seqNo++);
	buffer.setFlags(0);
	buffer.setHeader(null);
    }
}
