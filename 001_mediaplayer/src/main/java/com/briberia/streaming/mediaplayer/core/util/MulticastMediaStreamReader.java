package com.briberia.streaming.mediaplayer.core.util;

import com.briberia.icontrol.tools.ConsoleChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

import javax.media.format.VideoFormat;
import javax.media.rtp.InvalidSessionAddressException;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;

import org.apache.log4j.Logger;

/**
 * Description: Class MulticastMediaStreamReader
 * Document   : MulticastMediaStreamReader.java
 */
public class MulticastMediaStreamReader extends RtpMediaStreamReader implements ReceiveStreamListener
{
	/**
     * Description: The Timetolive at UDP protocol
     */
    private static final int TTL_DEFAULT = 42;
	
	/**
     * Description: log4j Logger 
     */
    private final static Logger logger = Logger.getLogger(MulticastMediaStreamReader.class);
    /**
     * Description: ConsoleChannel for logging info
     */
    private ConsoleChannel   log      = new ConsoleChannel(logger);
    
    /**
     * @param EventType
     * @param in_obj
     * @param in_trw
     * @see com.briberia.icontrol.tools.ConsoleChannel.ConsoleChannelListener#onConsoleEvent(int, java.lang.Object, java.lang.Throwable)
     */
    public void onConsoleEvent(int EventType, Object in_obj, Throwable in_trw) {
		super.onConsoleEvent(EventType, in_obj, in_trw);
	}

	/**
     * @param in_listener
     * @see com.briberia.icontrol.tools.ConsoleChannel#addConsoleListener(com.briberia.icontrol.tools.ConsoleChannel.ConsoleChannelListener)
     */
    public void addConsoleListener(ConsoleChannel.ConsoleChannelListener in_listener)
    {
    	// Registers on this class's channel and on the parent's, so messages logged through either
    	// one reach the listener.
    	log.addConsoleListener(in_listener);
    	super.addConsoleListener(in_listener);
    }
    
    // Port of the multicast URL rtp://group:port
    int multicast_port = -1;
    
    /** 
     * @param filePath
     * @see com.briberia.streaming.mediaplayer.core.util.RtpMediaStreamReader#doInit(java.lang.String)
     */
    @Override
	protected void doInit(String filePath) {
		super.doInit(filePath);
	}

	/** 
	 * @param iSrc
	 * @return
	 * @throws IOException
	 * @throws InvalidSessionAddressException
	 * @throws Exception
	 * @see com.briberia.streaming.mediaplayer.core.util.RtpMediaStreamReader#connectNow(java.lang.String)
	 */
	@Override
	protected boolean connectNow(final String iSrc) throws IOException, InvalidSessionAddressException, Exception {
		if (iSrc.length() <= 6)
			return false;
        
        // Saved before validation so startStreaming can parse it again and the error message can
        // show it.
        currURL = iSrc;
        String substr6ofURL = iSrc.substring(6);
        
        URL tmp = new URL("http://" + substr6ofURL);
        multicast_port = tmp.getPort();
        if (multicast_port == -1)
        {
        	log.error("Invalid multicast port for URL: " + currURL);
        	return false;
        }
        
        //Special rule: automatically force multiple display
        isMultitrackStream = true;
        return true;
	}
    
	/** 
	 * @return
	 * @throws IOException
	 * @throws InvalidSessionAddressException
	 * @throws Exception
	 * @see com.briberia.streaming.mediaplayer.core.util.RtpMediaStreamReader#startStreaming()
	 */
	@Override
	protected boolean startStreaming() throws IOException, InvalidSessionAddressException, Exception
  	{
  		//1- Parse the URI
    	String substr6ofURL = currURL.substring(6);
    	String ipAddrString = substr6ofURL.substring( 0, substr6ofURL.indexOf(':') );
    	String[] ipAddrElement = ipAddrString.split("\\.");
    		
		byte[] ipAddr = new byte[4];
        ipAddr[0] = (byte) Integer.parseInt(ipAddrElement[0]);
        ipAddr[1] = (byte) Integer.parseInt(ipAddrElement[1]);
        ipAddr[2] = (byte) Integer.parseInt(ipAddrElement[2]);
        ipAddr[3] = (byte) Integer.parseInt(ipAddrElement[3]);
        InetAddress multicastGroupIP = InetAddress.getByAddress(ipAddr);

        logger.debug("setSource -> "+currURL+", new session");

		// A single session, so there is only one manager.
		rtpManagers = new RTPManager[1];

    	// The local and target addresses are both the group address and port, with TTL 42.
    	SessionAddress localAddr = new SessionAddress(multicastGroupIP, multicast_port, TTL_DEFAULT);
    	SessionAddress multicastAddr = new SessionAddress(multicastGroupIP, multicast_port, TTL_DEFAULT);
    	
    	// Create a RTPManager to control
    	RTPManager mgr = rtpManagers[0] = (RTPManager) RTPManager.newInstance();
    	VideoFormat newFormat = new VideoFormat( "MP2T/RTP" );
    	// 33 is the static RTP payload type for MPEG-2 transport streams. Registering it maps
    	// incoming packets to this format.
    	mgr.addFormat(newFormat, 33 );

    	// Registered before initialize so stream events from the start of the session reach this
    	// reader.
    	mgr.addReceiveStreamListener(this);

    	// Initialize the first RTP session
        mgr.initialize(localAddr);
            
        mgr.addTarget(multicastAddr);

        return true;
  	}
}
