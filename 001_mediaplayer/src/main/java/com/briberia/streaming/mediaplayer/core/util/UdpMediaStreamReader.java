/*
 * Plays a stream by handing its locator to a JMF player, which doInit creates in the realized
 * state and starts, then reports the player's visual component to the first track's listener.
 * getControls exposes that player's controls, and doClose closes the player and drops it; the
 * connect and start steps do nothing here.
 */
package com.briberia.streaming.mediaplayer.core.util;

import com.briberia.icontrol.tools.ConsoleChannel;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;

import org.apache.log4j.Logger;

public class UdpMediaStreamReader extends AbstractMediaStreamReader
{
	private static final Logger logger = Logger.getLogger(RtspMediaStreamReader.class);
	
	private ConsoleChannel log = new ConsoleChannel(logger);
	
    protected Player m_Player;
	
	public void onConsoleEvent(int EventType, Object in_obj, Throwable in_trw)
	{
		super.onConsoleEvent(EventType, in_obj, in_trw);
		
	}
	
	public void addConsoleListener(ConsoleChannel.ConsoleChannelListener in_listener)
	{
		// Registered on both this class's channel and the base class, so messages logged here
		// reach the same listener.
		log.addConsoleListener(in_listener);
		super.addConsoleListener(in_listener);
	}

	public UdpMediaStreamReader()
	{
		super(1);
	}

    /**
     * Returns an empty array before doInit succeeds or after doClose.
     */
    public Object[] getControls() 
	{
		if (m_Player != null)
		{
			return m_Player.getControls();
		}
		else
		{
			return new Object[0];
		}
	}

    protected void doInit(String filePath)
	{
		// create the JMF player and start it
    	try
    	{
    		// Blocks until the player is realized; on failure the error is logged and no listener
    		// is notified.
    		m_Player = Manager.createRealizedPlayer(new MediaLocator(filePath));
    	}
    	catch (Exception e)
    	{
        	log.error("doInit", e);
        	return;
    	}
        
        if (m_Player != null)
        {
        	log.info("doInit - Start the player");
            m_Player.start();
            
            // Only the first track is reported, and JMF gives a null visual component for
            // audio-only media.
            if (streamingTracks[0].readerEventListener != null)
            {
            	streamingTracks[0].readerEventListener.doProcessEventStreamStarted(m_Player.getVisualComponent());
            }
        }
	}
	
	
	protected void doConnect(){}

	protected void doStart(){}
	
	
	protected void doClose()
	{
        // close the JMF player media
        if (m_Player != null)
        {
            m_Player.close();
        
            m_Player = null;
        }
	    
	}
}
