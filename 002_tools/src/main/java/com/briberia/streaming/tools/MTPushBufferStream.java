/*
 * Shared base for the RTP source streams. A producer pushes raw bytes through updateData, and the
 * stream copies them into _data and _len and then asks the JMF transfer handler to pull them
 * through the subclass read. start(true) registers the stream with its producer and start(false)
 * removes it. Updates that arrive while the stream is stopped are dropped and counted, and too
 * many of them raise MTPushBufferInactivityException. This object's lock guards the copy, the
 * started flag and the handler assignment.
 */
package com.briberia.streaming.tools;

import javax.media.Control;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;

import org.apache.log4j.Logger;

public abstract class MTPushBufferStream implements javax.media.protocol.PushBufferStream, MTRawDataConsumer
{
	protected static final Logger log = Logger.getLogger(MTPushBufferStream.class);
	
	static int uniqueid = 0;
	
	private static final int DEFAULT_DATA_BUFFER_SIZE = 2048;
	private static final int MAX_INACTIVITY_COUNT = 30;
	
	protected static final int MEDIA_TYPE_VIDEO = 0;
	protected static final int MEDIA_TYPE_AUDIO = 1;
	protected static final int MEDIA_TYPE_APPLI = 2;
	
	protected static final String ATTR_KEY_APPLI_MEDIA_SUBTYPE = "appli-subtype:";
	
	protected int mediaType = MTPushBufferStream.MEDIA_TYPE_VIDEO;
	
	/**
	 * Maps mediaType to a name, and any value other than video or audio yields "application".
	 */
	public String getMediaType()
	{
		switch(mediaType)
		{
		case MTPushBufferStream.MEDIA_TYPE_VIDEO:
			return "video";
		case MTPushBufferStream.MEDIA_TYPE_AUDIO:
			return "audio";
		case MTPushBufferStream.MEDIA_TYPE_APPLI:
		default:
			return "application";
		}
	}
	
	public abstract int getPayloadNumber();
	public abstract String getPayloadName();
	public abstract String[] getPayloadParams();

	protected byte[] _data = new byte[DEFAULT_DATA_BUFFER_SIZE];
	protected int _len;
	
	// Control stuff
	protected Control[] controls = new Control[0];
	/**
	 * Returns the first control that is an instance of the named class, or null when none matches
	 * or the class cannot be loaded. With the default empty array, every lookup returns null.
	 */
	public Object getControl(String controlType)
	{
		try 
		{
			Class cls = Class.forName(controlType);
			Object cs[] = getControls();
			for (int i = 0; i < cs.length; i++)
			{
		    	if (cls.isInstance(cs[i]))
		    	{
		    		return cs[i];
		    	}
			}
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Object[] getControls()
	{
		return controls;
	}

	protected String urlResourceName = null;	// used in log messages
	protected int urlInstance = 0;

	public MTPushBufferStream(MTRawDataProducer mtrdp)
	{
		if(mtrdp == null)
			throw new IllegalArgumentException("Null reference to MTRawDataProducer");
		
		mtRawDataProducer = mtrdp;
	}

	public void setResourceName(String res_name, int instance)
	{
		// For example ("cam", 2) gives "cam_MTPushBuffer_Inst_2".
		this.urlResourceName = res_name + "_MTPushBuffer_Inst_" + instance;
		this.urlInstance = instance;
	}

	public void updateData(byte[] data, int offset, int len) throws MTPushBufferInactivityException
	{
		synchronized(this)
		{
			if(!started)
			{
				// The count starts at 0, so the first 30 updates while stopped are logged and
				// dropped. The 31st and every later one throw until start(true) resets the count.
				if(inactivityCount < MTPushBufferStream.MAX_INACTIVITY_COUNT)
				{
					log.warn("updateData - Processor State is false for " + urlResourceName + "started = " + started);
					inactivityCount++;
					return;
				}
				else
				{
					log.error("updateData - Processor State is false for " + urlResourceName + " restarting");
					throw new MTPushBufferInactivityException("Processor is inactive for " + urlResourceName);
				}
			}
			else
			{
				// Null data, a non-positive length or a range past the array end is rejected with
				// IllegalArgumentException, so zero-length updates are not allowed.
				if((data != null) && (offset >= 0) && (len > 0)
						&& (offset < data.length) && (offset + len <= data.length))
				{
					// The copy buffer grows to fit and never shrinks, so _data.length can exceed
					// _len.
					if(len > _data.length)
						_data = new byte[len];

					System.arraycopy(data, offset, _data, 0, len);
					_len = len;
				}
				else
					throw new IllegalArgumentException(this.getClass().getName() + ".updateData()");
				
				log.debug("updateData - " + this.urlResourceName + "NEW DATA SIZE = " + len);
			}
		}
		
		// Called outside the lock. Without a handler, the copied data stays in _data until the
		// next update replaces it.
		if(transferHandler != null)
			transferHandler.transferData(this);
		else
		{
			log.warn("updateData - Transfer handler is NULL for " + this.urlResourceName);
		}

	}

	/**
	 * This push stream never reports an end.
	 */
	public boolean endOfStream()
	{
		return false;
	}
	
	public ContentDescriptor getContentDescriptor()
	{
		return cd;
	}

	public long getContentLength()
	{
		// Unknown
		return LENGTH_UNKNOWN;
	}
	
	public void setTransferHandler(BufferTransferHandler bufferTransferHandler)
	{
		synchronized(this)
		{
			transferHandler = bufferTransferHandler;
			// Wakes any thread waiting on this stream's monitor.
			notifyAll();	
		}	
	}
	
	void start(boolean bool)
	{
		synchronized(this)
		{
			// Repeated calls with the same value do nothing, so the producer sees exactly one add
			// or remove per state change.
			if(started == bool)
				return;			// no change
			
			started = bool;
			
			if(started)
			{
				inactivityCount = 0;
				log.debug("start - " + this.urlResourceName + " STARTING");
				mtRawDataProducer.addConsumer(this);	// Add this stream to the list of consumers
			}
			else
			{
				log.debug("start - " + this.urlResourceName + " STOPPING");
				mtRawDataProducer.removeConsumer(this);
			}
		}
	}
	
	/**
	 * Releases the reference to the raw data producer.
	 */
	public void cleanUp()
	{
		// start uses this producer, so it relies on cleanUp not having run.
		mtRawDataProducer = null;
	}

	private MTRawDataProducer mtRawDataProducer = null;
	protected boolean transferData = false;
	private volatile boolean started;
	private ContentDescriptor cd = new ContentDescriptor(ContentDescriptor.RAW_RTP);
	private BufferTransferHandler transferHandler;
	private int inactivityCount = 0;
}
