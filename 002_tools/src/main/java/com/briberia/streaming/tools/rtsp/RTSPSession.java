package com.briberia.streaming.tools.rtsp;

import com.briberia.icontrol.tools.ConsoleChannel;
import com.briberia.streaming.tools.SdpFile;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import javax.media.rtp.RTPManager;

import org.apache.log4j.Logger;

/**
 * One RTSP session around one RTSPClient, as RTSPManager manages it. States: IDLE, then READY
 * (described), STREAMING, PAUSED, STOPPED or FAILED. The RTSP requests change the state at once,
 * but isStreaming, isPaused and getCurrentState report it as of the last update(), so that
 * RTSPManager sees the transitions; hasFailed is at once. The session id is the hashCode, so
 * neither hashCode nor equals is overridden.
 */
public class RTSPSession
{
    private static final Logger logger = Logger.getLogger(RTSPSession.class);
    private final ConsoleChannel log = new ConsoleChannel(logger);

    public static final String IDLE = "IDLE";
    public static final String READY = "READY";
    public static final String STREAMING = "STREAMING";
    public static final String PAUSED = "PAUSED";
    public static final String STOPPED = "STOPPED";
    public static final String FAILED = "FAILED";

    private RTSPClient client;
    private String url;
    private int mediaPlayerID;
    private TrackSelector selector;

    private String state = IDLE;
    private String reported = IDLE;
    private String status = IDLE;
    private int instances = 1;
    private boolean checkEnabled = true;
    private boolean checkPending = false;

    private RTPManager[] rtpManagers = null;
    private Vector<ConsoleChannel.ConsoleChannelListener> listeners = new Vector<ConsoleChannel.ConsoleChannelListener>();

    public RTSPSession(String in_url, int in_mediaPlayerID, TrackSelector in_selector) throws MalformedURLException
    {
        client = new RTSPClient(in_url, in_selector);
        url = in_url;
        mediaPlayerID = in_mediaPlayerID;
        selector = in_selector;
    }

    public static String generateSessionIdentifier(String url, int mediaPlayerID)
    {
        return url + "#" + mediaPlayerID;
    }

    public String getSessionIdentifier()
    {
        return generateSessionIdentifier(url, mediaPlayerID);
    }

    public int getSessionID()
    {
        return hashCode();
    }

    /**
     * @return 1 when the session has failed, else 0
     */
    public int getIndicator()
    {
        return hasFailed() ? 1 : 0;
    }

    public TrackInfo[] getTrackInfos()
    {
        return client.getSelectedTracks();
    }

    public TrackInfo[] getTrackInfo(TrackSelector sel)
    {
        TrackInfo[] tracks = getTrackInfos();

        if (tracks == null)
        {
            return null;
        }

        boolean[] selection = new boolean[tracks.length];
        Vector<TrackInfo> chosen = new Vector<TrackInfo>();

        sel.select(tracks, selection);
        for (int i = 0; i < tracks.length; i++)
        {
            if (selection[i])
            {
                chosen.add(tracks[i]);
            }
        }
        return chosen.toArray(new TrackInfo[chosen.size()]);
    }

    public void addConsoleListener(ConsoleChannel.ConsoleChannelListener in_Listener)
    {
        listeners.add(in_Listener);
        log.addConsoleListener(in_Listener);
        client.addConsoleListener(in_Listener);
    }

    public void removeConsoleListener(ConsoleChannel.ConsoleChannelListener in_Listener)
    {
        listeners.remove(in_Listener);
        log.removeConsoleListener(in_Listener);
        client.removeConsoleListener(in_Listener);
    }

    /**
     * A shared session got one more user.
     */
    public synchronized void newInstance()
    {
        instances++;
    }

    public String getUrl()
    {
        return url;
    }

    public String getURL()
    {
        return url;
    }

    public TrackSelector getTrackSelector()
    {
        return selector;
    }

    /**
     * OPTIONS and DESCRIBE, with the track selection. Does nothing once described.
     */
    public synchronized void initStreaming()
    {
        if (state != IDLE && state != STOPPED && state != FAILED)
        {
            return;
        }

        try
        {
            client.connect();
            client.initRTPstream();
            setState(READY, "described");
        }
        catch (IOException e)
        {
            fail("initStreaming", e);
        }
        catch (RuntimeException e)
        {
            fail("initStreaming", e);
        }
    }

    public synchronized boolean hasFailed()
    {
        return state == FAILED;
    }

    public SdpFile getSdpFile()
    {
        return client.getSdpFile();
    }

    /**
     * One unbound RTPManager per selected track: the owner binds its own ports.
     */
    public synchronized void initializeRTPManagers()
    {
        TrackInfo[] tracks = getTrackInfos();

        if (rtpManagers != null || tracks == null)
        {
            return;
        }

        rtpManagers = new RTPManager[tracks.length];
        for (int i = 0; i < tracks.length; i++)
        {
            rtpManagers[i] = RTPManager.newInstance();
        }
    }

    /**
     * @return the manager of the first selected track that sel picks, or null
     */
    public synchronized RTPManager getRTPManager(TrackSelector sel)
    {
        TrackInfo[] tracks = getTrackInfos();

        if (rtpManagers == null || tracks == null)
        {
            return null;
        }

        boolean[] selection = new boolean[tracks.length];

        sel.select(tracks, selection);
        for (int i = 0; i < selection.length && i < rtpManagers.length; i++)
        {
            if (selection[i])
            {
                return rtpManagers[i];
            }
        }
        return null;
    }

    public boolean isEnablingRTPSync()
    {
        return false;
    }

    /**
     * @return the attributes of the first selected track
     */
    public String[] getRTPFormatParams()
    {
        TrackInfo[] tracks = getTrackInfos();

        return (tracks == null || tracks.length == 0) ? null : tracks[0].getAttributes();
    }

    /**
     * The next update() asks the server (OPTIONS) whether it still answers.
     */
    public synchronized void triggerSessionCheck()
    {
        checkPending = true;
    }

    public synchronized void disableSessionCheck()
    {
        checkEnabled = false;
        checkPending = false;
    }

    public String getServerID()
    {
        return client.getServerID();
    }

    public synchronized boolean isStreaming()
    {
        return reported == STREAMING;
    }

    public synchronized boolean isPaused()
    {
        return reported == PAUSED;
    }

    /**
     * SETUP of each selected track (setListenningPort must have been called for each), then PLAY.
     * From PAUSED, PLAY only.
     */
    public synchronized void startStreaming()
    {
        try
        {
            if (state == READY)
            {
                client.startRTPstream();
            }
            else if (state == PAUSED)
            {
                client.playRTPstream();
            }
            else
            {
                log.debug("startStreaming - nothing to do in state " + state);
                return;
            }
            setState(STREAMING, "streaming");
        }
        catch (IOException e)
        {
            fail("startStreaming", e);
        }
        catch (RuntimeException e)
        {
            fail("startStreaming", e);
        }
    }

    public synchronized void stopStreaming()
    {
        if (state != STREAMING && state != PAUSED)
        {
            return;
        }

        try
        {
            client.stopRTPstream();
            setState(STOPPED, "stopped");
        }
        catch (IOException e)
        {
            fail("stopStreaming", e);
        }
    }

    public synchronized void pauseStreaming()
    {
        if (state != STREAMING)
        {
            return;
        }

        try
        {
            client.pauseRTPstream();
            setState(PAUSED, "paused");
        }
        catch (IOException e)
        {
            fail("pauseStreaming", e);
        }
    }

    /**
     * TEARDOWN if streaming, then closes the RTSP connection. Runs after dispose().
     */
    public synchronized void stopImmediate()
    {
        try
        {
            if (state == STREAMING || state == PAUSED)
            {
                client.stopRTPstream();
            }
        }
        catch (IOException e)
        {
            log.debug("stopImmediate - " + e);
        }

        try
        {
            client.close();
        }
        catch (IOException e)
        {
            log.debug("stopImmediate - close " + e);
        }

        if (state != FAILED)
        {
            setState(STOPPED, "stopped");
        }
    }

    /**
     * Releases the RTP managers and the console listeners; the RTSP connection stays open for
     * stopImmediate().
     */
    public synchronized void dispose()
    {
        if (rtpManagers != null)
        {
            for (int i = 0; i < rtpManagers.length; i++)
            {
                rtpManagers[i].dispose();
            }
            rtpManagers = null;
        }

        for (int i = 0; i < listeners.size(); i++)
        {
            log.removeConsoleListener(listeners.get(i));
            client.removeConsoleListener(listeners.get(i));
        }
        listeners.clear();
    }

    public synchronized String getCurrentState()
    {
        return reported;
    }

    /**
     * Runs a pending session check, then reports the state.
     */
    public synchronized void update()
    {
        if (checkPending && checkEnabled && (state == STREAMING || state == PAUSED))
        {
            try
            {
                client.initServerID();
            }
            catch (IOException e)
            {
                fail("session check", e);
            }
        }
        checkPending = false;
        reported = state;
    }

    public synchronized String getStatus()
    {
        return status;
    }

    public String toString()
    {
        return "RTSPSession[" + getSessionIdentifier() + ", " + state + ", " + status + ", " + client + ']';
    }

    /**
     * Forwards the local RTP port of a selected track to the client, before startStreaming.
     */
    public synchronized void setListenningPort(int trackIndex, int port)
    {
        client.setListenningPort(trackIndex, port);
    }

    private void setState(String newState, String newStatus)
    {
        state = newState;
        status = newStatus;
    }

    private void fail(String where, Exception e)
    {
        log.error(where + ": " + e.getMessage() + " - " + url, e);
        setState(FAILED, where + ": " + e);
    }
}
