package com.briberia.streaming.tools;

import com.briberia.streaming.tools.rtsp.RTSPSessionRemover;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import javax.media.Manager;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.rtp.InvalidSessionAddressException;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;

import org.apache.log4j.Logger;

/**
 * This class contains the JMF stuff that will transmit the content of the Buffer
 */

class MTRtpTransmitterImpl extends MTRtpTransmitter
{
	// Create a static logger
	private static final Logger log = Logger.getLogger(MTRtpTransmitterImpl.class);

	/** STATE_UNINITIALIZED. A medicis transmitter just created has this state.*/
	public static final int STATE_UNINITIALIZED     = 0;
	/** STATE_INITIALIZED. After successful initialization we are in this  state. */
	public static final int STATE_INITIALIZED		= 1;
	/** STATE_STARTED. When started we are in this state. */
	public static final int STATE_STARTED           = 2;
	/** STATE_STOPPED. When stopped we are in this state. */
	public static final int STATE_STOPPED           = 3;

	/** names for the states */
	private static final String[] STATE_NAMES = {"UNINITIALIZED","INITIALIZED", "STARTED", "STOPPED"};


	/******* The following static and member variables are debugging stuff *****/
	private static final Object DEBUG_LOCK = new Object();
	private static int DEBUG_TM_OBJECT_COUNT = 0;
	private static int DEBUG_TOTAL_TM_CREATED = 0;
	private String DEBUG_TM_NAME;
	private double aspectRatio;

	private int nrOfStops = 0;
	private int nrOfStarts = 0;

	/********** end of the debugging stuff declarations ***********/



	private static Hashtable portsTable = new Hashtable();

	// uri: used to write the SPD file and as an ID when getting the transmitter
	private String uri;

	// common source for all streams
	private MTRawDataSource mtRawDataSource;

	// state of this object
	private int state;


	// Data producers
	private Processor processor;
	// data that can be passed to RTPManager to send
	private DataSource dataOutput;


	/**
	 * Constructor
	 * @param res_name the resource name
	 * @param srcStreams the media streams
	 */
	public MTRtpTransmitterImpl( String res_name, MTPushBufferStream[] srcStreams)
	{
		this(res_name, srcStreams, 0.0D);
	}

	/**
	 * Constructor
	 * @param res_name the resource name
	 * @param srcStreams the media streams
	 * @param aspectRatio Conversion ratio for aspect ratio of video streams.
	 */
	public MTRtpTransmitterImpl( String res_name, MTPushBufferStream[] srcStreams, double aspectRatio)
	{
		this.state = STATE_UNINITIALIZED;

		// setup send streams
		this.uri = res_name;
		this.aspectRatio = aspectRatio;
		this.mtRawDataSource = new MTRawDataSource(srcStreams);
		// Each stream gets the resource name and its own index, which matches the send-stream
		// index used in createSendStreams.
		for( int i = 0; i<srcStreams.length; i++)
			srcStreams[i].setResourceName( res_name, i);

		this.srcStreams = srcStreams;

		this.nbrStreams = srcStreams.length;

		if (log.isDebugEnabled()) {
			synchronized(DEBUG_LOCK)    {
				DEBUG_TOTAL_TM_CREATED++;
				// The name is set only when debug logging is on, so otherwise the log lines below
				// print null. The third transmitter gets "TM_03" and the twelfth "TM_012".
				DEBUG_TM_NAME = "TM_"+"0"+DEBUG_TOTAL_TM_CREATED;
				DEBUG_TM_OBJECT_COUNT++;
				log.debug( "[<init>] TRANSMITTER OBJECT COUNT: live objects="+DEBUG_TM_OBJECT_COUNT+", total created"+DEBUG_TOTAL_TM_CREATED);
			}
		}
	}



    /**
     * Transmitter initialization.
     * If uninitialized, initializes. If initialized, does nothing. If started or stopped, throws.
     *
     * @exception Exception if an error occurs during initialization.
     */
	@Override
	public synchronized void init() throws Exception
	{
	    switch (state) {
        case STATE_UNINITIALIZED:
            log.debug("Init()- STATE_UNINITIALIZED");
			// State changes only after the work succeeds; if doInitialize throws, the state stays
			// UNINITIALIZED and the next call runs the whole initialization again.
			doInitialize();
			state = STATE_INITIALIZED;
            break;
        case STATE_INITIALIZED:
            log.debug("Init()- STATE_INITIALIZED");
	        break;
        case STATE_STARTED:
        case STATE_STOPPED:
            log.debug("Init()- STATE_STARTED - STATE_STOPPED");
	        // STATE_NAMES is indexed by state and is only reached here with 2 or 3.
	        throw new IllegalStateException("MTRtpTransmitter: init() not allowed in "+STATE_NAMES[state]+" state.");
        default:
	        throw new IllegalStateException("MTRtpTransmitter: unknown state ("+state+")");
	    }  // switch

	} // init()

    /**
     * Transmitter startup.
     * If uninitialized, initializes and starts. If initialized or stopped, starts. If started, does nothing.
     *
     * @exception Exception if an error occurs during startup.
     */
	@Override
	public synchronized void start() throws Exception
	{
	    switch (state) {
        case STATE_UNINITIALIZED:
            log.debug("Start()- STATE_UNINITIALIZED");
	        doInitialize();
	        state = STATE_INITIALIZED;
	        doStart();
	        state = STATE_STARTED;
            break;
        case STATE_INITIALIZED:
            log.debug("Start()- STATE_INITIALIZED");
	        doStart();
	        state = STATE_STARTED;
	        break;
        case STATE_STARTED:
            log.debug("Start()- STATE_STARTED");
	        break;
        case STATE_STOPPED:
            log.debug("Start()- STATE_STOPPED");
	        doStart();
	        state = STATE_STARTED;
	        break;
        default:
	        throw new IllegalStateException("MTRtpTransmitter: unknown state ("+state+")");
	    }  // switch

	} // start()



    /**
     * Transmitter stop procedure. Stops the transmitter if started, throws if uninitialized,
     * else does nothing.
     *
     * @exception Exception if an error occurs while stopping.
     */
	@Override
	public synchronized void stop() throws Exception
	{
		if (log.isDebugEnabled()) {
			log.debug("MTRtpTransmitter "+uri+" stop is called");
		}
	    switch (state) {
        case STATE_UNINITIALIZED:
            log.debug("Stop()- STATE_UNINITIALIZED");
	        throw new IllegalStateException("MTRtpTransmitter: stop() not allowed in "+STATE_NAMES[state]+" state.");
        case STATE_INITIALIZED:
            log.debug("Stop()- STATE_INITIALIZED");
	        break;
        case STATE_STARTED:
            log.debug("Stop()- STATE_STARTED");
	        doStop();
	        state = STATE_STOPPED;
	        break;
        case STATE_STOPPED:
            log.debug("Stop()- STATE_STOPPED");
	        break;
        default:
	        throw new IllegalStateException("MTRtpTransmitter: unknown state ("+state+")");
	    }  // switch

	} // stop()



    /**
     * Resets the transmitter. The transmitter must have been initialized. A started
     * transmitter ends up stopped, a stopped one ends up initialized.
     *
     * @exception Exception if an error occurs while resetting.
     */
	@Override
	public synchronized void reset() throws Exception
	{
	    switch (state) {
        case STATE_UNINITIALIZED:
            log.debug("reset()- STATE_UNINITIALIZED");
	        throw new IllegalStateException("MTRtpTransmitter: reset() not allowed in "+STATE_NAMES[state]+" state.");
        case STATE_INITIALIZED:
            log.debug("reset()- STATE_INITIALIZED");
	        break;
        case STATE_STARTED:
            log.debug("reset()- STATE_STARTED");
			// first stop                        
	        doStop();
			// then dispose
	        doDispose();
			// then initialize again
	        doInitialize();
			// The transmitter is freshly initialized here but marked STOPPED. A later start() goes
			// straight to doStart, which prefetches the new processor itself.
			state = STATE_STOPPED;
	        break;
        case STATE_STOPPED:
           log.debug("reset()- STATE_STOPPED");
			// first  dispose 
			doDispose();
			// then initialize again
			doInitialize();
			state = STATE_INITIALIZED;
    	    break;

        default:
	        throw new IllegalStateException("MTRtpTransmitter: unknown state ("+state+")");
	    }  // switch
	}  // reset


    /**
     * Disposes the transmitter, stopping it first if started. After this, the
     * transmitter will be in the uninitialized state.
     *
     * @exception Exception if an error occurs while disposing.
     */
	@Override
	public synchronized void dispose() throws Exception
	{
	    switch (state) {
        case STATE_UNINITIALIZED:
            log.debug("dispose()- STATE_UNINITIALIZED");
            break;
        case STATE_INITIALIZED:
            log.debug("dispose()- STATE_INITIALIZED");
			doDispose();
			state = STATE_UNINITIALIZED;
            break;
        case STATE_STARTED:
            log.debug("dispose()- STATE_STARTED");
			doStop();
			doDispose();
			state = STATE_UNINITIALIZED;
            break;
        case STATE_STOPPED:
           log.debug("dispose()- STATE_STOPPED");
			doDispose();
			state = STATE_UNINITIALIZED;
    	    break;

        default:
	        throw new IllegalStateException("MTRtpTransmitter: unknown state ("+state+")");
	    }  // switch
	}  // dispose




    /**
     * Actual implementation of init() method.
     *
     * @exception Exception if an error occurs during initialization.
     */
	private void doInitialize() throws Exception
	{
		log.debug("["+DEBUG_TM_NAME+".doInitialize]");

		// find ports and write sdp file
		this.srcPorts = new int[nbrStreams];
		this.destPorts = new int[nbrStreams];
		
		// if using the static port management MTRtpSender use the same port as before if possible.
		if (Boolean.getBoolean("static.port.management.fix"))
		{
			int[] tempSrcPorts = new int[nbrStreams];
			int[] tempDestPorts = new int[nbrStreams];
			// Free ports are fetched even when every entry is already stored; they are only used
			// for indexes that have no stored pair.
			MTRtpHelper.getFreePorts(nbrStreams, tempSrcPorts, tempDestPorts);
			// create new or use the table with old ports.
			for (int i = 0; i < nbrStreams; i++)
			{
			// get the port from the portTable
			String propertySrc = uri + "PORT_SRC_" + String.valueOf(i);
			String propertyDest = uri + "PORT_DEST_" + String.valueOf(i);
			
			Object portSrc = portsTable.get(propertySrc);
			Object portDest = portsTable.get(propertyDest);
			// Stored ports are used only when both source and destination are present; otherwise a
			// fresh pair replaces the entry.
			if ( (portSrc != null) && ( portDest != null)) // There is already an entry.
			{
				log.debug("Use memorized port.");
				srcPorts[i] = Integer.parseInt(String.valueOf(portSrc));
				destPorts[i] = Integer.parseInt(String.valueOf(portDest));
			}
			else // No re generate 
			{
				log.debug("Use the free ports from MTRtpHelper and memorize them for the next time.");
				srcPorts[i] = tempSrcPorts[i];
				destPorts[i] = tempDestPorts[i];
				portsTable.put(propertySrc, new String(String.valueOf(srcPorts[i])));
				portsTable.put(propertyDest, new String(String.valueOf(destPorts[i])));
			}
			}
		}
		else // use the free ports from MTRtpHelper always If the property is not set or any other value..
		{
			log.debug("Use the free ports from MTRtpHelper");
			MTRtpHelper.getFreePorts( nbrStreams, srcPorts, destPorts);
		}
		try
		{
			// If requested, pass an aspect ratio conversion to the SDP parser.
			if (aspectRatio != 0.0D) {
				MTRtpHelper.writeSdpFile(uri, srcStreams, destPorts, aspectRatio);
			} else {
				MTRtpHelper.writeSdpFile(uri, srcStreams, destPorts);
			}
		}
		catch (IOException e1)
		{
			throw new Exception("Error generating SDP file", e1);
		}
		try {
			// A failure here is only logged, so initialization goes on. In doDispose the same call
			// is handled the same way.
			RTSPSessionRemover.removeAllSessionsWithUrl(uri);
		}
		catch(Exception ex) {
			log.error("removeAllSessionsWithUrl "+uri, ex);
		}
		// Order matters here. Send streams need both rtpManagers[i] and the realized processor's
		// dataOutput, so they must be created last.
		try {
			log.debug("doInitialize() --> createRtpManagers()");
			createRtpManagers();
			log.debug("doInitialize() --> createProcessor()");
			createProcessor();
			log.debug("doInitialize() --> createSendStreams()");
			createSendStreams();
		}
		catch(Exception e) {
			doDispose();
			mtRawDataSource.disconnect();
			throw e;
		}

	} // doInitialize()


    /**
     * doStart() actual implementation of start method.
     *
     * @exception Exception if an error occurs during startup.
     */
	private void doStart() throws Exception
	{
		log.debug("["+DEBUG_TM_NAME+".doStart]");

		if( processor == null || sendStreams == null)
			throw new Exception("MTRtpTransmitterImpl is in an inconsistent state");


		// A stopped JMF processor returns to Prefetched, so on a restart this block is normally
		// skipped.
		if( processor.getState() != Processor.Prefetched)
		{
			log.debug( "doStart() --> processor.prefetch()");
			processor.prefetch();
			if( !waitForState(processor, Processor.Prefetched))
			      throw new Exception("Unable to prefetch the processor");
		}
		log.debug( "doStart() --> processor.start()");
		processor.start();

		for( int i = 0; i < nbrStreams; i++)
		{
			try
			{
				log.debug( "doStart() --> sendStreams[i].start()");
				// A failing send stream is only logged; the others still start and the caller
				// still reaches STARTED.
				sendStreams[i].start();
			}
			catch( IOException ioe)   {
				log.error("[doStart] Error starting a sendStream", ioe);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("MTRtpTransmitterImpl.doStart "+uri+" nrOfStarts="+ (++nrOfStarts));
		}
	} // doStart()



    /**
     * doStop() implementation of stop() method.
     *
     * @exception Exception if an error occurs while stopping.
     */
	private void doStop() throws Exception
	{
		log.debug("["+DEBUG_TM_NAME+".doStop]");

		if( processor == null || sendStreams == null)
			throw new Exception("MTRtpTransmitterImpl is in an inconsistent state");


		log.debug( "doStop() --> processor.stop()");
		// The processor is stopped before its send streams.
		processor.stop();

		for( int i = 0; i < nbrStreams; i++)
		{
			try
			{
				sendStreams[i].stop();
			}
			catch( IOException ioe)   {
				log.error("[doStop] Error stopping a sendStream", ioe);
			}
		}

    	if (log.isDebugEnabled()) {
			log.debug("MTRtpTransmitterImpl.doStop "+uri+" nrOfStops="+ (++nrOfStops));
    	}
	} // doStop()



    /**
     * doDispose() implementation of the dispose() method.
     *
     * @exception Exception if an error occurs while disposing.
     */
	private void doDispose() throws Exception
	{
		log.debug("["+DEBUG_TM_NAME+".doDispose]");
		log.debug( "doDispose()");
		// Each resource is checked for null, so this can run after a doInitialize that failed
		// partway. The order is processor, then send streams, then RTP managers.
		if( processor != null)
		{
			processor.close();
			processor = null;
			dataOutput = null;
		}

		if( sendStreams != null)
		{
			for( int i = 0; i < sendStreams.length; i++)
			{
				if( sendStreams[i] != null)
				{
					sendStreams[i].close();
					sendStreams[i] = null;
				}
			}
			sendStreams = null;
		}

		if( rtpManagers != null)
		{
			for( int i = 0; i < rtpManagers.length; i++)
			{
				if( rtpManagers[i] != null)
				{
					rtpManagers[i].dispose();
					rtpManagers[i] = null;
				}
			}
			rtpManagers = null;
		}

		// Removes the SDP file written in doInitialize.
		MTRtpHelper.removeSdpFile( uri);
		try {
			RTSPSessionRemover.removeAllSessionsWithUrl(uri);
		}
		catch(Exception ex) {
			log.error("removeAllSessionsWithUrl "+uri, ex);
		}
	}  // doDispose()



	private void createRtpManagers() throws Exception
	{
		try
		{
			rtpManagers = new RTPManager[nbrStreams];
			// A single SessionAddress is reused; its ports are set again before each manager is
			// initialized.
			SessionAddress localAddress = new SessionAddress();

			for( int i = 0; i<nbrStreams; i++)
			{
				rtpManagers[i] = RTPManager.newInstance();

				// setup the rtp manager with local address
                MTRtpHelper.registerCustomPayloads(rtpManagers[i]);
				localAddress.setDataPort( srcPorts[i]);
				// By the usual RTP convention, control (RTCP) takes the port right after the data
				// port. For example, data port 5000 gives control port 5001, so source ports must
				// leave the next port free.
				localAddress.setControlPort( srcPorts[i]+1);
				rtpManagers[i].initialize( localAddress);
			}
		}
		catch( InvalidSessionAddressException isae)   {
			throw new Exception("InvalidSessionAddressException while creating RTP Manager", isae);
		}
		catch( IOException ioe)   {
			throw new Exception("IOException while creating RTP Manager", ioe);
		}
	}



	private void createProcessor() throws Exception
	{
		try
		{
			// The source must be connected before JMF builds a processor on it.
			mtRawDataSource.connect();
		}
		catch( IOException ioe)   {
			throw new Exception("Unable to connect to DataSource", ioe);
		}

        log.debug("createProcessor() --> Manager.createProcessor(...)");
		try
		{
			processor = Manager.createProcessor( mtRawDataSource);
		}
		catch( NoProcessorException npe)   {
			throw new Exception("Unable to create processor", npe);
		}
		catch( IOException ioe)   {
			throw new Exception("IOException while creating processor: ",  ioe);
		}

		log.debug("createProcessor() --> processor.configure()");
		// The content descriptor can only be set once the processor is Configured, and it must be
		// set before realize.
		processor.configure();
		if( !waitForState(processor, Processor.Configured))
			throw new Exception("Unable to configure the processor");

		// Tell the processor what format desire as output
		ContentDescriptor cd = new ContentDescriptor(ContentDescriptor.RAW_RTP);
		processor.setContentDescriptor(cd);
		log.debug("createProcessor() --> processor.realize()");
		processor.realize();
		if( !waitForState(processor, Processor.Realized))
			throw new Exception("Unable to realize the processor");

		// The data output is only available once the processor is Realized.
		dataOutput = processor.getDataOutput();
	} // createProcessor()

	private void createSendStreams() throws Exception
	{
		try
		{
			sendStreams = new SendStream[nbrStreams];
			// Every stream is sent to this host at destPorts[i], the same ports written into the
			// SDP file above, so the receiver has to read them from that file.
			InetAddress dest = InetAddress.getLocalHost();

			for( int i = 0; i < nbrStreams; i++)
			{
				SessionAddress remoteAddress = new SessionAddress( dest, destPorts[i]);
				rtpManagers[i].addTarget( remoteAddress);
				// Index i picks the i-th stream of the processor's output, so each RTP manager
				// carries exactly one stream, in source order.
				sendStreams[i] = rtpManagers[i].createSendStream( dataOutput, i);
			}
		}   catch (Exception e) {
			throw new Exception("Error creating a sendstream", e);
		}

	}

	/**
	 * Polls every 500 ms. The count is checked after each sleep, so it gives up after the 21st
	 * sleep, about 10.5 s, and returns false; the caller turns false into an exception.
	 */
	private boolean waitForState(Processor proc, int state) {
        int i = 0;
        try {
            log.debug("waitForState) --> state is: " + proc.getState() + " wait for: " + state);
            while (proc.getState() != state) {
                Thread.sleep(500);
                i++;
                if (i > 20) {
                    log.debug("waitForState) --> state is: " + proc.getState() + " waiting for: " + state
                            + " abort after 10 sec");
                    log.warn("[waitForState] Wait exceeds 10 sec");
                    return false;
                }
            }
            return true;

        } catch (Exception ex) {
            return false; // something went wrong - quit job
        }
    }

	private int nbrStreams = 0;
	private MTPushBufferStream[] srcStreams;
	private int[] destPorts;
	private int[] srcPorts;

	private RTPManager rtpManagers[];
	private SendStream[] sendStreams;

}
