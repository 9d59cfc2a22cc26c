package com.briberia.streaming.tools;

import java.io.IOException;

import javax.media.Time;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

import org.apache.log4j.Logger;

/**
 * Raw push data source over a set of MTPushBufferStreams, fed to the transmitter's processor.
 * Starting it registers each stream with its producer, stopping it removes them. connect() and
 * disconnect() can be called again, so one instance serves successive processors.
 */
public class MTRawDataSource extends PushBufferDataSource
{
	private static final Logger log = Logger.getLogger(MTRawDataSource.class);

	private MTPushBufferStream[] streams;
	private boolean connected = false;
	private boolean started = false;

	public MTRawDataSource(MTPushBufferStream[] streams)
	{
		this.streams = streams;
	}

	public PushBufferStream[] getStreams()
	{
		return streams;
	}

	public String getContentType()
	{
		return ContentDescriptor.RAW;
	}

	public void connect() throws IOException
	{
		connected = true;
	}

	/**
	 * Stops the streams but keeps their producer, so a later connect() and start() work again.
	 */
	public void disconnect()
	{
		try
		{
			stop();
		}
		catch(IOException e)
		{
			log.warn("disconnect - " + e);
		}
		connected = false;
	}

	public void start() throws IOException
	{
		if(!connected)
			throw new IOException("MTRawDataSource not connected");
		for(int i = 0; i < streams.length; i++)
			streams[i].start(true);
		started = true;
	}

	public void stop() throws IOException
	{
		if(!started)
			return;
		for(int i = 0; i < streams.length; i++)
			streams[i].start(false);
		started = false;
	}

	public Object getControl(String controlType)
	{
		return null;
	}

	public Object[] getControls()
	{
		return new Object[0];
	}

	public Time getDuration()
	{
		return DURATION_UNKNOWN;
	}
}
