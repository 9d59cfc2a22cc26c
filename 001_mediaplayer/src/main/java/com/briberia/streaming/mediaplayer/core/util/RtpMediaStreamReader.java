/*
 * Receives RTP streams described by an SDP file and plays each one through a JMF Processor used as
 * a player. doInit closes any earlier session, records the file path and calls doSetSource, which
 * calls setSource to build one RTPManager per SDP track and can schedule a timed retry through the
 * shared Timer by reflection. The RTP managers then call update: a new receive stream starts a
 * Processor through startPlayerAsRtp and doStartPlayerAsRtp, and a BYE event makes
 * processEndOfStreams close and reopen the session on its own thread. m_State is guarded by this,
 * the globalStatus bit flags by globalStatusMutex, and the inherited started flag is checked at
 * several points so a stop aborts setup midway.
 */
package com.briberia.streaming.mediaplayer.core.util;

import com.briberia.common.util.Timer;
import com.briberia.icontrol.tools.ConsoleChannel;
import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingViewerModel;
import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.SdpFile;
import com.briberia.streaming.tools.media.controls.MTAudioMeterEffectControl;
import com.briberia.streaming.tools.media.effect.audio.MTAudioMeterEffect;
import com.briberia.streaming.tools.media.effect.video.JPEGTimecodeEffect;
import com.briberia.streaming.tools.rtsp.TrackInfo;
import com.briberia.streaming.tools.rtsp.TrackSelector;

import foxtrot.Worker;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.Codec;
import javax.media.Control;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Controls;
import javax.media.Format;
import javax.media.GainControl;
import javax.media.Manager;
import javax.media.Processor;
import javax.media.control.BufferControl;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.renderer.VideoRenderer;
import javax.media.rtp.InvalidSessionAddressException;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.ApplicationEvent;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.InactiveReceiveStreamEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * <p/>
 * Gere un media player (ou plusieurs) recevant des flux RTP
 * decrits par un fichier SDP (multicast ou unicast).
 */
public class RtpMediaStreamReader extends AbstractMediaStreamReader implements ReceiveStreamListener
// NOTE that RtpMediaStreamReader can actually play Unicast streams
{
    private static final Logger logger = Logger.getLogger(RtpMediaStreamReader.class);
    private ConsoleChannel log = new ConsoleChannel(logger);

    /**
     * Retry intervals in seconds for the three tiers chosen in doSetSource; the values here are
     * replaced by the static block, which may read them from a system property.
     */
    static private int delay_A = 10;
    static private int delay_B = 60;
    static private int delay_C = 300;
    /**
     * Attempt-count thresholds between the retry tiers, computed in the static block from the
     * delays.
     */
    static private int retries_A = 0;
    static private int retries_B = 0;

    /**
     * m_State is read and written under the monitor of this; doSetSource only schedules a retry
     * while it is INITIALIZING, so doClose setting CLOSED prevents any further retry from being
     * queued.
     */
    protected final static int CLOSED = 0;
    protected final static int INITIALIZING = 1;
    protected int m_State = CLOSED;

    // Global status flags, guarded by globalStatusMutex
    protected final static int GS_NONE = 0; // nothing in progress
    protected final static int GS_CONNECTING = 1; // connection in progress
    protected final static int GS_RESTART_STREAM = 2; // a reconnect is in progress
    protected final static int GS_WAIT_AUTO_RETRY = 4; // just waiting a bit to re-try

    protected Object globalStatusMutex = new Object();
    protected int globalStatus = GS_NONE;

    protected String currURL = null;
    protected TrackSelector currTrackSelector = null;
    /**
     * Index of the last filled slot in mediaPlayers; doStartPlayerAsRtp sets it to 0 when it
     * creates the array and increments it for each later player.
     */
    protected int mpIndex = 0;
    /**
     * One manager per SDP track, created in setSource and removed and disposed in doClose.
     */
    protected RTPManager[] rtpManagers = null;
    protected String m_FilePath;
    /**
     * Taken from a "scaling:" SDP attribute in doStartPlayerAsRtp; nothing shown here resets it,
     * so it stays 0 until an attribute is parsed and then keeps its last value across restarts.
     */
    protected double scaling = 0;

    /**
     * Track descriptions from the last SDP file read by setSource; doStartPlayerAsRtp scans their
     * attributes after each player starts.
     */
    protected TrackInfo[] allInfo;
    public static String RtpBufferControlCaption = "Buffer Control";

    /**
     * Holds RtpBufferControl entries added on each StreamMappedEvent; doInit replaces both
     * vectors, so getControls and getMediaControls only return controls of the current session.
     */
    protected Vector m_BufferControls = new Vector();
    protected Vector m_MediaControls = new Vector();

    /**
     * Reflective handle on doSetSource, so the shared Timer can call it later; stopAutoRetry
     * passes the same method, target and file path when it removes the pending entry.
     */
    private static Method g_DoSetSource;

    /**
     * stateLock is the monitor that waitForState waits on and StateListener notifies; failed is
     * set by a ControllerClosedEvent and reset at the start of each waitForState call.
     */
    private Integer stateLock = new Integer(0);
    private boolean failed = false;
    /**
     * Number of failed attempts since the last doInit or success, used by doSetSource to pick the
     * retry tier.
     */
    private int retries = 0;

    /**
     * The following static constructor prepare a Method object associated
     * with the method 'doSetSource(String)' and try to obtain its value from
     * the 'RtpMediaStreamReader' class.  This method object will later be
     * passed to the Timer which will handle the execution of
     * the method after a certain delay.
     */
    static
    {
        try
        {
            Class c = RtpMediaStreamReader.class;
            // If the lookup fails, the error is logged and g_DoSetSource stays null.
            g_DoSetSource = c.getDeclaredMethod(
                    "doSetSource",
                    new Class[]{String.class});
        }
        catch (Exception e)
        {
            logger.error("<clinit> - Could not get methods.", e);
        }

        // Default polling strategy
        delay_A = 10;
        delay_B = 60;
        delay_C = 300;

        // Check if the polling strategy is defined by the JVM (-D)
        String polling = System.getProperty("icontrol.streaming.polling");
        // The property must hold exactly three comma-separated integers, for example "5,30,120";
        // any other token count keeps the defaults, and a parse error on any token resets all
        // three, so a partly parsed value is never used.
        if (polling != null)
        {
            StringTokenizer st = new StringTokenizer(polling, ",");
            if (st.countTokens() == 3)
            {
                try
                {
                    delay_A = Integer.parseInt(st.nextToken());
                    delay_B = Integer.parseInt(st.nextToken());
                    delay_C = Integer.parseInt(st.nextToken());
                }
                catch (NumberFormatException nfe)
                {
                    delay_A = 10;
                    delay_B = 60;
                    delay_C = 300;
                }
            }
        }

        // With the defaults, retries_A = 300 / 10 = 30 and retries_B = 30 + 1500 / 60 = 55. These are
        // counts of attempts, compared against retries in doSetSource.
        retries_A = 300 / delay_A; // seconds
        // With "5,30,120" from the property, retries_A = 300 / 5 = 60 and retries_B = 60 + 1500 /
        // 30 = 110.
        retries_B = retries_A + 1500 / delay_B; // seconds
    }

    /**
     * ConsoleChannel.ConsoleChannelListener Implementation
     *
     * @param in_eventType : type of the console event
     * @param in_obj       : action to be added to the Action Menu
     * @param in_trw       :
     */
    public void onConsoleEvent(int in_eventType, Object in_obj, Throwable in_trw)
    {
        // Reacts only to event type 0 carrying an action holder, and contributes a "Restart
        // streaming" entry to it.
        if (in_eventType == 0)
        {
            if (in_obj instanceof ConsoleChannel.ConsoleChannelAction)
            {
                final ConsoleChannel.ConsoleChannelAction rtpAction;
                rtpAction = (ConsoleChannel.ConsoleChannelAction) in_obj;
                synchronized (globalStatusMutex)
                {
                    // The second argument enables the entry only while no restart is in progress;
                    // the flag is read under globalStatusMutex so it matches what restartStream
                    // will see.
                    rtpAction.addAction(new AbstractAction("Restart streaming")
                    {
                        private static final long serialVersionUID = 2911707330353924901L;

                        public void actionPerformed(ActionEvent ae)
                        {
                            restartStream();
                        }
                    }, ((globalStatus & GS_RESTART_STREAM) == 0));
                }
            }
        }
    }

    /**
     * Add a Console Listener
     *
     * @param in_listener : feed the listener hierarchy
     */
    public void addConsoleListener(ConsoleChannel.ConsoleChannelListener in_listener)
    {
        // Registers the listener on both this class's channel and the superclass, then registers
        // this object back on the listener so it receives onConsoleEvent calls, such as the one
        // that builds the restart action.
        log.addConsoleListener(in_listener);
        super.addConsoleListener(in_listener);

        in_listener.addConsoleListener(this);
    }

    /**
     * @param vm
     */
    public RtpMediaStreamReader(StreamingViewerModel vm)
    {
        super(vm);
    }

    /**
     * @param selector
     */
    public void setTrackSelector(TrackSelector selector)
    {
        currTrackSelector = selector;
    }

    /**
     * Returns the buffer controls of the RTP sessions.
     */
    public Object[] getControls()
    {
        // Returns an array copy, so later changes to the vector do not show up in an array already
        // handed out.
        return m_BufferControls.toArray();
    }

    /**
     * Pairs an RTP manager's BufferControl with the format of the stream it was mapped for and the
     * wall-clock time of the mapping; instances are created in update.
     */
    public class RtpBufferControl implements Control
    {
        public Format format;
        public BufferControl bufferControl;
        public long startTime;

        public Component getControlComponent()
        {
            Component aComponent =
                    bufferControl.getControlComponent();
            // Tags the delegate's component with the shared caption each time it is fetched.
            aComponent.setName(RtpBufferControlCaption);
            return aComponent;
        }
    }

    public Controls[] getMediaControls()
    {
        Controls[] ar = new Controls[m_MediaControls.size()];
        m_MediaControls.toArray(ar);

        return ar;
    }

    /**
     * Restart the stream in a separate thread.
     */
    public void restartStream()
    {
        // reconnection/timeout
        synchronized (globalStatusMutex)
        {
            // Test-and-set under the mutex: a second call while a restart runs returns at once, so
            // at most one restart thread exists.
            if ((globalStatus & GS_RESTART_STREAM) == GS_RESTART_STREAM)
            {
                return;
            }
            globalStatus |= GS_RESTART_STREAM;
        }

        // doInit runs on a new thread because doSetSource asserts it is not on the Swing event
        // thread or the Worker thread.
        new Thread(new Runnable()
        {
            public void run() // Re-connection
            {
                doInit(m_FilePath);

                synchronized (globalStatusMutex)
                {
                    // The flag is cleared only after doInit returns, which also re-enables the
                    // console restart action.
                    globalStatus &= ~GS_RESTART_STREAM;
                }
            }
        }).start();
    }

    /**
     * Cancels a pending automatic retry of doSetSource.
     */
    public void stopAutoRetry()
    {
        synchronized (globalStatusMutex)
        {
            // The timer entry is only removed when a retry is known to be queued, but the flag is
            // cleared either way.
            if ((globalStatus & GS_WAIT_AUTO_RETRY) == GS_WAIT_AUTO_RETRY)
            {
                // Unschedule the doSetSource event that would reattempt a setSource
                Object q[] = new Object[1];
                q[0] = m_FilePath;
                Timer.g_Timer.remove(g_DoSetSource, this, q);
            }
            globalStatus &= ~GS_WAIT_AUTO_RETRY;
        }
    }

    protected void doInit(String filePath)
    {
        synchronized (this)
        {
            // Make sure we are closed.
            // If not, force close.
            if (m_State != CLOSED)
            {
                doClose();
            }
        }

        // grab a ref to the renderer as defined in the view model
        if (m_ViewerModel != null)
        {
            // The renderer and track selector are read from the view model on every init, so a
            // restart picks up any changes made to them.
            useThisRenderer = m_ViewerModel.getRenderer();
            TrackSelector ts = m_ViewerModel.getTrackSelector();
            if (ts != null)
            {
                setTrackSelector(ts);
            }
        }

        retries = 0;

        // update current state
        synchronized (this)
        {
            // Path, state and fresh control lists are set in the same locked block as doSetSource;
            // since update is also synchronized on this, RTP events raised during setup wait until
            // this block ends.
            m_FilePath = filePath;
            m_State = INITIALIZING;

            // clear list of created controls.
            m_BufferControls = new Vector();
            m_MediaControls = new Vector();

            doSetSource(filePath);
        }
    }

    /**
     * Also invoked by the Timer through reflection for automatic retries.
     *
     * @param filePath : path of the SDP file
     */
    public void doSetSource(String filePath)
    {
        // Connecting can block, so it must never run on the Swing event thread or the Worker
        // thread.
        assert !SwingUtilities.isEventDispatchThread();
        assert !Worker.getWorkerThread().isWorkerThread();

        Exception ex = null;

        try
        {
            // With the defaults, attempts while retries is 0 to 29 wait 10 s, 30 to 54 wait 60 s,
            // and from 55 on wait 300 s, because the tier is chosen before retries is incremented.
            if (!setSource(filePath) && started)
            {
                // Implements a pseudo state machine
                //    - While retries < retries_A -> retry every delay_A seconds
                //    - While retries < retries_B -> retry every delay_B seconds
                //    - Otherwise                 -> retry every delay_C seconds
                long delay;
                if (retries < retries_A)
                {
                    delay = delay_A;
                }
                else if (retries < retries_B)
                {
                    delay = delay_B;
                }
                else
                {
                    delay = delay_C;
                }

                if (log.isDebugEnabled())
                {
                    log.debug(new StringBuffer(256).append("doSetSource - Problem connecting to the stream... Sleeping for ")
                            .append(delay)
                            .append(" sec.")
                            .toString());
                }

                retries++;

                synchronized (this)
                { // Abort only if canceled in the mean time
                    // If doClose ran meanwhile, m_State is CLOSED and no retry is queued.
                    if (m_State == INITIALIZING)
                    {
                        Object q[] = new Object[1];
                        q[0] = filePath;
                        // The delay is converted from seconds to milliseconds for the timer, which
                        // later calls doSetSource with the same path.
                        Timer.g_Timer.add(g_DoSetSource, this, q, delay * 1000, false);

                        synchronized (globalStatusMutex)
                        {
                            globalStatus |= GS_WAIT_AUTO_RETRY;
                        }
                    }
                }
            }
            else
            {
                // A successful setup resets the counter, so a later failure starts again in the
                // first tier.
                retries = 0;
            }
        }
        catch (Exception e)
        {
            log.error(new StringBuffer(256).append("doSetSource(")
                    .append(filePath)
                    .append(") - Error during creation of ")
                    .append("the player(s)").toString(), e);
            ex = e;
        }

        // Quick dirty check to shut down and exit
        if (!started)
        {
            log.debug("doSetSource - not started, close");
            try
            {
                doClose();
            }
            catch (Exception e1)
            {
            }
        }

        // The listener hears of a failure only when an exception was thrown, and receives its
        // message.
        if (ex != null)
        {
            if (m_Listener != null)
            {
                m_Listener.doProcessEventStreamFailed(ex.getMessage());
            }
        }
    }

    /**
     * Closes all players and RTP managers.
     */
    protected void doClose()
    {
        // Setting CLOSED first means a doSetSource running on another thread will not queue a
        // retry after this point.
        synchronized (this)
        {
            m_State = CLOSED;
        }

        // cancel the retries
        stopAutoRetry();

        // inform listener
        closeSession();

        try
        {
            // close all players
            if (mediaPlayers != null)
            {
                // Each slot is closed and nulled before the array itself is dropped, with a yield
                // between players.
                for (int i = 0; i < mediaPlayers.length; i++)
                {
                    if (mediaPlayers[i] != null)
                    {
                        mediaPlayers[i].close();
                        mediaPlayers[i] = null;
                    }
                    Thread.yield();
                }
                mediaPlayers = null;
            }

            // close all RTP manager
            if (rtpManagers != null)
            {
                // Targets are removed before dispose so each session leaves its remote peer before
                // shutdown.
                for (int i = 0; i < rtpManagers.length; i++)
                {
                    if (rtpManagers[i] != null)
                    {
                        rtpManagers[i].removeTargets("closing");
                        rtpManagers[i].dispose();
                        rtpManagers[i] = null;
                    }
                }
                rtpManagers = null;
            }
        }
        catch (Exception e)
        {
            log.error("doClose - Could not close media player", e);
        }
    }

    /**
     * Informs the listener that the stream stopped.
     */
    protected void closeSession()
    {
        // inform listener
        if (m_Listener != null)
        {
            m_Listener.doProcessEventStreamStopped();
        }
    }

    /**
     * Closes and re-opens the stream in a separate thread.
     */
    protected void processEndOfStreams()
    {
        // syncTransition[0] acts as a busy flag shared with startPlayerAsRtp; while it is set, a
        // new end-of-stream request is dropped rather than queued.
        synchronized (syncTransition)
        {
            if ((syncTransition[0]))
            {
                // Ignore re-starting request
                log.warn("processEndOfStreams - Restarted ignored");
                return;
            }
            else
            {
                syncTransition[0] = true;
            }
        }

        Thread h = new Thread(new Runnable()
        {
            public void run()
            {
                // Always closes; the session is reopened only if the reader is still started.
                doClose();

                // At this point at most one job can execute at a time
                if (started)
                {
                    synchronized (syncTransition)
                    {
                        // initInProgress tells startPlayerAsRtp that the busy flag belongs to this
                        // reopen: a starter arriving now does not throw, and on finishing it
                        // leaves the flag for this thread to clear.
                        initInProgress = true; // prevent player creation during the open
                    }
                    doInit(m_FilePath);
                }

                synchronized (syncTransition)
                {
                    // Both flags are cleared together so the next end-of-stream request or player
                    // start is accepted.
                    syncTransition[0] = false;
                    initInProgress = false;
                }
            }
        }, "RtpMediaStreamReader end-of-stream processor");
        h.start();
    }

    /**
     * Handles the events of the RTP receive streams.
     */
    public synchronized void update(ReceiveStreamEvent evt)
    {
        // Synchronized on this, so events are handled one at a time and never during doInit's
        // setup block.
        if (evt == null)
        {
            log.warn("update - event == NULL");
            return;
        }
        if (evt.getReceiveStream() == null)
        {
            log.warn("update - getReceiveStream == NULL");
            return;
        }

        if (evt instanceof StreamMappedEvent)
        {
            log.info("update - Stream mapped event");

            // The event source is the RTP manager that mapped the stream; its buffer controls are
            // recorded with the format of the data source's first stream only.
            RTPManager rtpMgr = (RTPManager) evt.getSource();
            DataSource ds = evt.getReceiveStream().getDataSource();

            if (ds instanceof PushBufferDataSource)
            {
                PushBufferStream stream = ((PushBufferDataSource) ds).getStreams()[0];
                Format format = stream.getFormat();

                Object[] controls = rtpMgr.getControls();
                for (int i = 0; i < controls.length; i++)
                {
                    Object control = controls[i];

                    if (control instanceof BufferControl)
                    {
                        RtpBufferControl bc = new RtpBufferControl();
                        bc.format = format;
                        bc.bufferControl = (BufferControl) control;
                        // Wall-clock time when the stream was mapped, kept with the control.
                        bc.startTime = System.currentTimeMillis();
                        m_BufferControls.add(bc);
                    } // end of if
                }

            }

            if (m_Listener != null)
            {
                m_Listener.doProcessEventStreamMapped();
            }

        } /////////////////////////////////////////////////////////////////////
        else if (evt instanceof NewReceiveStreamEvent)
        {
            log.info("update - New receive stream event");

            // A stream arriving after the reader was stopped is not played.
            if (!started)
            {
                log.warn("update - New receive stream event ignored following an abort");
                close();
                return;
            }

            try
            {
                startPlayerAsRtp(evt.getReceiveStream().getDataSource());
            }
            catch (Exception e)
            {
                log.error("update - Exception starting player", e);
            }
        } /////////////////////////////////////////////////////////////////////
        else if (evt instanceof ByeEvent)
        {
            log.info("update - ByeEvent");
            // Handling runs on another thread, so update returns without waiting for the close and
            // reopen.
            processEndOfStreams();
        } /////////////////////////////////////////////////////////////////////
        else if (evt instanceof InactiveReceiveStreamEvent)
        {
            log.info("update - InactiveReceiveStreamEvent");
        } /////////////////////////////////////////////////////////////////////
        else if (evt instanceof ApplicationEvent)
        {
            log.info("update - An RTCP APP packet has been received");
        } /////////////////////////////////////////////////////////////////////
        else
        {
            log.warn(new StringBuffer(256).append("update - >>>>>").append(evt.getClass().getName()).append(" not handled <<<<<").toString());
        }
    }

    /**
     * Opens one RTP session for each track described by the SDP file.
     * Used by both multicast and unicast streams.
     */
    protected boolean setSource(String iSrc)
            throws IOException,
            InvalidSessionAddressException
    {
        // SdpFile parses the file; a null track list marks the reader stopped and throws, which
        // doSetSource catches, closes on and reports to the listener.
        SdpFile sdpFile = new SdpFile(iSrc);
        allInfo = sdpFile.getTrackInfo();

        if (allInfo == null)
        {
            log.error("setSource - Unable to start, aborting");
            started = false;
            throw new IOException("Unable to establish connection (" + iSrc + ')');
        }

        // Create one RTP manager for each stream
        rtpManagers = new RTPManager[allInfo.length];

        // multicast or unicast?
        boolean isMulticast = sdpFile.getInetAddress().isMulticastAddress();

        for (int i = 0; i < allInfo.length; ++i)
        {
            // Create a receive-only session manager...
            rtpManagers[i] = RTPManager.newInstance();
            // Custom payload types are registered before the manager is initialized.
            MTRtpHelper.registerCustomPayloads(rtpManagers[i]);

            // Add ourselves as a receiveStreamListener
            rtpManagers[i].addReceiveStreamListener(this);

            // Initialize the manager
            SessionAddress sa = sdpFile.getServerSessionAddress(i);
            // Multicast sessions are initialized on the server's address; unicast sessions need a
            // free local address, found by initializeUnicast.
            if (isMulticast)
            {
                rtpManagers[i].initialize(sa);
            }
            else
            {
                initializeUnicast(i, sdpFile);
            }

            // Add the server as target
            rtpManagers[i].addTarget(sa);
        }

        return true;
    }

    /**
     * Find local ports that are not already in use by another application.
     *
     * @return the local RTP port that was found
     */
    protected int initializeUnicast(int i, SdpFile sdpFile)
    {
        SessionAddress localSessionAddress = null;
        boolean found = false;
        int localPort = 0;
        // Makes up to 100 attempts, each with a new local address from the SDP helper, pausing 100
        // ms after a failure; if all fail it returns 0 and the manager stays uninitialized, and
        // setSource does not check the return value.
        for (int tries = 100; !found && tries > 0; --tries)
        {
            try
            {
                // new port for getLocalSessionAddres
                localSessionAddress = sdpFile.getLocalSessionAddress(i);
                rtpManagers[i].initialize(localSessionAddress);
                // The data port is the RTP port; the log shows it with the next port up, the pair
                // used by the session.
                localPort = localSessionAddress.getDataPort();
                found = true;

                log.debug(new StringBuffer(128).append("initializeUnicast - Found local ports: ")
                        .append(localPort)
                        .append(",")
                        .append(localPort + 1)
                        .toString());
            }
            catch (Exception e)
            {
                // Some local ports are already used, try again!
                log.info(new StringBuffer(128).append("initializeUnicast - Unable to open local ports (already in use): ")
                        .append(localSessionAddress)
                        .append(" ")
                        .append(localPort)
                        .append(",")
                        .append(localPort + 1)
                        .append(". Will try other ports...")
                        .toString(), e);
                // Short pause before trying other ports
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                    log.warn("initializeUnicast - sleep interrupted", ex);
                }
            }
        }
        return localPort;
    }

    /**
     * @param mDataSource
     */
    private void startPlayerAsRtp(DataSource mDataSource)
    {
        RuntimeException excp = null;

        // The first caller, the one that finds the counter at 0, becomes master and owns the
        // syncTransition flag; later callers only raise the counter.
        boolean i_am_the_master = false;

        synchronized (syncTransition)
        {
            int v;
            synchronized (syncStartPlayers)
            {
                if ((v = syncStartPlayers[0]) == 0)
                {
                    i_am_the_master = true;
                }
                syncStartPlayers[0] = ++v;
            }

            // Check there is only one master running that does the startPlayerAsRtp
            if (i_am_the_master)
            {
                // The master refuses to start while another transition holds the flag, unless that
                // transition is a reopen by processEndOfStreams, which sets initInProgress.
                if ((syncTransition[0] && !initInProgress))
                {
                    throw new IllegalStateException("[startPlayerAsRtp] Bad timing for starting a player...");
                }
                syncTransition[0] = true;
            }
            else
            {
                if (!syncTransition[0])
                {
                    log.error("[startPlayerAsRtp] >>>>>>> (syncTransition == false) while another startPlayerAsRtp is supposed to be running?!");
                }
            }
        }

        // Encapsulate player inside a Processor to extract RTP information
        try
        {
            // A false result means setup stopped without an exception; the listener then gets a
            // generic failure message.
            if (!doStartPlayerAsRtp(mDataSource) && m_Listener != null)
            {
                m_Listener.doProcessEventStreamFailed("Unable to start RTP player");
            }
        }
        catch (RuntimeException e)
        {
            // Defer any issues for later
            e.fillInStackTrace();
            // A RuntimeException is kept and rethrown only after the counters and flags below are
            // settled, so the handshake finishes even when start fails.
            excp = e;
            if (m_Listener != null)
            {
                m_Listener.doProcessEventStreamFailed(e.getMessage());
            }
        }

        // The master waits for the other starters before ending the transition.
        if (i_am_the_master)
        {
            synchronized (syncTransition)
            {
                synchronized (syncStartPlayers)
                {
                    // The master waits while the counter shows other starters and wakes on their
                    // notifyAll; it then resets the counter to 0.
                    try
                    {
                        while (syncStartPlayers[0] > 1) syncStartPlayers.wait();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                    syncStartPlayers[0] = 0;
                }
                // During a reopen the flag is left set; processEndOfStreams clears it when the
                // reopen finishes.
                if (!initInProgress)
                {
                    syncTransition[0] = false;
                }
            }
        }
        else
        {
            synchronized (syncStartPlayers)
            {
                syncStartPlayers.notifyAll();
            }
        }

        // Now throw any issues to the player callback
        if (excp != null)
        {
            throw excp;
        }
    }

    /**
     * @param mDataSource
     */
    private boolean doStartPlayerAsRtp(DataSource mDataSource)
    {
        // start everything
        Processor processor = null;

        // initialize
        try
        {
            // Each early failure returns false after logging, without informing the listener;
            // startPlayerAsRtp reports it.
            mDataSource.connect();
        }
        catch (IOException e)
        {
            log.error("doStartPlayerAsRtp - Exception while connecting to DataSource", e);
            return false;
        }

        try
        {
            processor = Manager.createProcessor(mDataSource);
        }
        catch (Exception e)
        {
            log.error("doStartPlayerAsRtp - Exception creating processor", e);
            return false;
        }

        if (processor == null)
        {
            log.error("doStartPlayerAsRtp - Could not create processor");
            return false;
        }

        // At this point we can still abort
        if (!started)
        {
            try
            {
                processor.close();
            }
            catch (Exception e2)
            {
            }
            try
            {
                doClose();
            }
            catch (Exception e1)
            {
            }
            return false;
        }

        // Configure the processor
        boolean ret = waitForState(processor, Processor.Configured);
        if (!ret)
        {
            log.error("doStartPlayerAsRtp - Could not CONFIGURE.");
            try
            {
                processor.close();
            }
            catch (Exception e)
            {
            }
            return false;
        }

        TrackControl[] tcArray = processor.getTrackControls();
        Component visualComponent = null;
        if (tcArray != null)
        {
            // Only the first track is inspected
            TrackControl atc = tcArray[0];
            if (atc.getFormat() instanceof AudioFormat)
            {
                //    Process the audio input data
                try
                {
                    MTAudioMeterEffect effect = new MTAudioMeterEffect();

                    MTAudioMeterEffectControl ec;
                    ec = (MTAudioMeterEffectControl) effect.getControl("com.briberia.streaming.tools.media.controls.MTAudioMeterEffectControl");

                    if (ec != null)
                    {
                        // Set the audio renderer
                        if (useThisRenderer != null
                                && useThisRenderer instanceof VideoRenderer)
                        {
                            ec.setAudioMeterRenderer(
                                    (VideoRenderer) useThisRenderer);
                        }

                        // Save the visual component somewhere
                        // This fetched the component from the renderer
                        visualComponent = ec.getAudioMeterRenderer().getComponent();
                    }

                    Codec cds[] = {effect};
                    atc.setCodecChain(cds);
                }
                catch (Exception e)
                {
                    log.error("doStartPlayerAsRtp - Exception setting audio effect", e);
                }
            }
            else if (atc.getFormat() instanceof VideoFormat)
            {
                try
                {
                    JPEGTimecodeEffect effect = new JPEGTimecodeEffect();

                    // The timecode effect is inserted only if the track format matches one of its
                    // input formats; only then is it exposed through getMediaControls.
                    boolean ok = JPEGTimecodeEffect.matches(atc.getFormat(), effect.getSupportedInputFormats());
                    if (ok)
                    {
                        Codec cds[] = {effect};
                        atc.setCodecChain(cds);
                        m_MediaControls.add(effect);
                    }
                }
                catch (Exception eX)
                {
                    log.error("doStartPlayerAsRtp - Exception setting video effect", eX);
                }
                try
                {
                    // Any VideoRenderer from the view model renders the video track, and its
                    // component is what the listener receives.
                    if (useThisRenderer != null
                            && useThisRenderer instanceof VideoRenderer)
                    {
                        atc.setRenderer(useThisRenderer);
                        VideoRenderer renderer = (VideoRenderer) useThisRenderer;
                        visualComponent = renderer.getComponent();
                    }
                }
                catch (Exception e)
                {
                    log.error("doStartPlayerAsRtp - Exception setting audio effect", e);
                }
            }
        }

        // Abort if the reader was stopped in the mean time
        if (!started)
        {
            try
            {
                processor.close();
            }
            catch (Exception e2)
            {
            }
            try
            {
                doClose();
            }
            catch (Exception e1)
            {
            }
            return false;
        }

        // A null content descriptor makes the Processor render its tracks as a player would
        // instead of producing an output data source.
        processor.setContentDescriptor(null);

        ret = waitForState(processor, Processor.Realized);
        if (!ret)
        {
            log.error("doStartPlayerAsRtp - Could not REALIZE.");
            try
            {
                processor.close();
            }
            catch (Exception e1)
            {
            }
            return false;
        }

        // Fall back to the processor's visual component when the
        // renderer or effect did not provide one.
        if (visualComponent == null)
        {
            // Fallback when neither the effect nor the renderer supplied a component; it may still
            // be null, for example for audio without a renderer.
            visualComponent = processor.getVisualComponent();
        }

        if (!started)
        {
            try
            {
                processor.close();
            }
            catch (Exception e2)
            {
            }
            try
            {
                doClose();
            }
            catch (Exception e1)
            {
            }
            return false;
        }

        // grow the internal array
        if (mediaPlayers == null)
        {
            mediaPlayers = new Processor[1];
            mpIndex = 0;
        }
        else
        {
            ++mpIndex;
            if (mpIndex >= mediaPlayers.length)
            {
                log.warn("doStartPlayerAsRtp - Growing mediaPlayers array...");

                Processor pt[] = mediaPlayers;
                mediaPlayers = new Processor[mpIndex + 1];
                System.arraycopy(pt, 0, mediaPlayers, 0, pt.length);
            }
        }

        //add it to the mediaPlayers array.
        mediaPlayers[mpIndex] = processor;

        processor.setContentDescriptor(null);

        // mute this player
        Control ctrl = processor.getControl("javax.media.GainControl");

        if (ctrl != null && ctrl instanceof GainControl)
        {
            ((GainControl) ctrl).setMute(true);
        }

        processor.start();

        // Scans the attributes of every SDP track for one starting with "scaling" and parses the
        // text after its first colon, so "scaling:0.5" gives 0.5; a later match overwrites an
        // earlier one, and an unparsable value is logged and the previous value kept.
        for (int i = 0; i < allInfo.length; i++)
        {
            TrackInfo ti = allInfo[i];
            String[] x = ti.getAttributes();
            if (x != null)
            {
                for (int j = 0; j < x.length; j++)
                {
                    if (x[j].startsWith("scaling"))
                    {
                        int seminColPosition = x[j].indexOf(':');
                        if (seminColPosition != -1)
                        {
                            String val = x[j].substring(seminColPosition + 1);
                            try
                            {
                                scaling = Double.parseDouble(val);
                            }
                            catch (NumberFormatException nfex)
                            {
                                log.error(nfex);
                            }
                        }
                    }
                }
            }
        }

        log.info("doStartPlayerAsRtp - Media Player started");

        // inform listeners
        if (m_Listener != null)
        {
            // The component passed to the listener may be null if no source provided one.
            m_Listener.doProcessEventStreamStarted(visualComponent);
        }

        return true;
    }

    /**
     * Mutes or unmutes all players.
     */
    public void setMute(boolean bool)
    {
        // Applies to each non-null player that offers a GainControl; players without one are
        // skipped silently.
        if (mediaPlayers != null)
        {
            for (int i = 0; i < mediaPlayers.length; ++i)
            {
                if (mediaPlayers[i] != null)
                {
                    Control ctrl = mediaPlayers[i].getControl("javax.media.GainControl");

                    if (ctrl != null && ctrl instanceof GainControl)
                    {
                        ((GainControl) ctrl).setMute(bool);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 until a scaling attribute has been parsed.
     */
    public double getScalingRatio()
    {
        return scaling;
    }

    /* We use a lock over the Processor's state as it transitions
     * from Unrealized, to Configured to Realized.
     */
    class StateListener implements ControllerListener
    {
        /**
         * Every controller event wakes the waiter, which then checks the processor state itself,
         * so events it does not care about only cause one more check.
         */
        public void controllerUpdate(ControllerEvent ce)
        {
            // If there was an error during configure or
            // realize, the processor will be closed
            if (ce instanceof ControllerClosedEvent)
            {
                setFailed();
            }

            synchronized (stateLock)
            {
                stateLock.notifyAll();
            }
        }
    }

    /**
     * Only sets the flag; waitForState clears it at the start of its next call.
     */
    void setFailed()
    {
        failed = true;
    }

    /**
     * Only Configured and Realized start a transition; the loop ends when the processor reaches
     * the state, or once a ControllerClosedEvent sets failed. An interrupt returns false, and each
     * call adds a new listener to the processor.
     */
    synchronized private boolean waitForState(Processor p, int state)
    {
        p.addControllerListener(new StateListener());
        failed = false;

        // Call the required method on the processor
        if (state == Processor.Configured)
        {
            p.configure();
        }
        else if (state == Processor.Realized)
        {
            p.realize();
        }

        // Wait for the requested state
        synchronized (stateLock)
        {
            try
            {
                while (true)
                {
                    if (p.getState() >= state || failed)
                    {
                        break;
                    }
                    stateLock.wait();
                }
            }
            catch (InterruptedException ie)
            {
                return false;
            }
        }

        // Example: configure() succeeds and a completion event moves the state to Configured, so
        // the loop breaks with failed still false and the method returns true.
        return !failed;
    }

}
