/*
 * RTSPManager is a process-wide singleton that tracks RTSP sessions and lets callers drive them by
 * integer ID. Sessions are stored under their hashCode in a map and, in creation order, in a
 * vector; both are changed together under the map's monitor. Callers create or reuse a session,
 * then call init, start, pause, stop and remove on it. After init and start, doUpdate compares the
 * session's streaming state before and after update() and queues a started or stopped event for
 * any listener registered under that session. A daemon dispatcher thread delivers those events,
 * and halt stops that thread before disposing of every session.
 */
package com.briberia.streaming.tools.rtsp;

import com.briberia.icontrol.tools.ConsoleChannel;
import com.briberia.icontrol.tools.MTQueue;
import com.briberia.streaming.tools.SdpFile;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.media.rtp.RTPManager;

import org.apache.log4j.Logger;

public class RTSPManager
{
    private static final Logger log = Logger.getLogger(RTSPManager.class);

    /**
     * Bit flags that can be OR-ed together; each uses its own bit (1, 2, 4, 16, 32).
     */
    public static final int AUDIO_TRACKS = 1;
    public static final int VIDEO_TRACKS = 2;
    public static final int APPLICATION_TRACKS = 4;
    public static final int FIRST_AUDIO_TRACK_ONLY = 16;
    public static final int FIRST_VIDEO_TRACK_ONLY = 32;
    /**
     * Equals 1 | 2 | 4 = 7, so the first-track-only flags 16 and 32 are not part of it.
     */
    public static final int ALL_TRACKS = (AUDIO_TRACKS | VIDEO_TRACKS | APPLICATION_TRACKS);

    /**
     * The map gives lookup by key, and the vector gives a stable iteration order; every add and
     * remove keeps them in step, always under the map's lock.
     */
    private HashMap<Integer, RTSPSession> hashmapSessions = new HashMap<Integer, RTSPSession>();
    private Vector<RTSPSession> vectorSessions = new Vector<RTSPSession>();

    /**
     * Holds at most one listener per session key, because a later put replaces the earlier one.
     */
    private HashMap<Integer, RTSPEventListener> hashmapEvtListeners = new HashMap<Integer, RTSPEventListener>();
    private EventDispatcher eventDispatcher = new EventDispatcher();

    protected RTSPManager()
    {
        // The dispatcher thread is started here, so it exists before any session can raise an
        // event.
        eventDispatcher.start();
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized RTSPManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new RTSPManager();
        }

        return _instance;
    }

    /**
     * _instance is cleared before shutdown, so a later getInstance builds a fresh manager with a
     * new dispatcher thread.
     */
    public static synchronized void halt()
    {
        RTSPManager tmp = null;

        if (_instance != null)
        {
            tmp = _instance;
            _instance = null;

            tmp._halt();
        }

    }

    public static void setRtspTimeout(int timeout)
    {
        RTSPClient.setRtspTimeout(timeout);
    }

    /**
     * Returns the highest indicator among managed sessions, starting from 0. For example,
     * indicators 2, 5 and 3 give 5, while no sessions or only negative indicators give 0.
     */
    public int getMasterIndicator()
    {
        int finalAnswer = 0;

        synchronized (hashmapSessions)
        {
            for (int i = 0; i < vectorSessions.size(); i++)
            {
                RTSPSession s = vectorSessions.get(i);
                int tmp;

                if ((tmp = s.getIndicator()) > finalAnswer)
                {
                    finalAnswer = tmp;
                }
            }
        }

        return finalAnswer;
    }

    public void printSessionsStatus()
    {
        synchronized (hashmapSessions)
        {
            System.out.println("+--------- RTSPManager.printSessionsStatus()");

            for (int i = 0; i < vectorSessions.size(); i++)
            {
                RTSPSession s = vectorSessions.get(i);
                TrackInfo t[] = s.getTrackInfos();

                System.out.println("+- " + s);

                if (t != null)
                {
                    for (int j = 0; j < t.length; j++)
                    {
                        System.out.println("+-- " + t[j]);
                    }
                }
            }

            System.out.println("+-------------------------------------------");
        }
    }

    /**
     * Returns true only when this call created and registered the session. It returns false when a
     * session with the same URL and player identifier already existed. The listener is added in
     * both cases. If initialization fails, the new session is never registered and
     * RTSPErrorException is thrown.
     */
    public synchronized boolean createRTSPSession(String in_aURL, int in_mediaPlayerID, ConsoleChannel.ConsoleChannelListener in_Listener)
            throws MalformedURLException, RTSPErrorException
    {
        RTSPSession s;
        boolean isMasterSession = true;

        // check if the session exists
        s = getManagedSessionFromUrl(in_aURL, in_mediaPlayerID);

        if (s == null)
        {
            // SESSION ID DOES NOT EXIST
            s = new RTSPSession(in_aURL, in_mediaPlayerID, DefaultTrackSelectors.getAllTracksSelector());

            if (!initializeRTPManagers(s))
            {
                throw new RTSPErrorException();
            }

            manageSession(s);
            log.debug("createRTSPSession - NEW URL ID: " + s.getSessionIdentifier() + ", session ID: " + s.getSessionID());
        }
        else
        {
            // SESSION ALREADY CREATED !!!
            log.debug("createRTSPSession - USING URL ID: " + s.getSessionIdentifier() + ", session ID: " + s.getSessionID());
            isMasterSession = false;
        }

        s.addConsoleListener(in_Listener);
        return isMasterSession;
    }

    /**
     * Returns the session ID. A cloneable request reuses the first managed session whose URL and
     * selector compare equal and calls newInstance on it. The two scope media types listed below
     * always get a fresh session.
     */
    public int createRTSPSession(String aURL, TrackSelector selector, boolean cloneable, ConsoleChannel.ConsoleChannelListener in_Listener)
            throws MalformedURLException, RTSPErrorException
    {

        RTSPSession s = null;
        // Uses the same monitor as the other creating method, so two threads cannot both miss the
        // lookup and create duplicate sessions.
        synchronized (this)
        {
            // Force the creation of new session for some session types.
            boolean forceNewSession = false;
            if (selector.getMediaType().equalsIgnoreCase("appli-subtype:x-mtanalogscope"))
            {
                forceNewSession = true;
            }
            if (selector.getMediaType().equalsIgnoreCase("appli-subtype:x-mtdigitalscope"))
            {
                forceNewSession = true;
            }

            if (cloneable && !forceNewSession)
            {
                // if cloneable, try to find a candidate...
                s = findRTSPSession(aURL, selector);

                if (s != null)
                {
                    s.newInstance();
                    s.addConsoleListener(in_Listener);
                    return s.getSessionID();
                }
            }

            s = new RTSPSession(aURL, 0, selector);

            if (!initializeRTPManagers(s))
            {
                throw new RTSPErrorException();
            }

            manageSession(s);
        }

        // The listener is added after the lock is released; the session is already registered at
        // this point.
        s.addConsoleListener(in_Listener);
        return s.getSessionID();
    }

    /**
     * A reader owns its own RTP managers and ports, so its sessions are never shared. The session
     * is only registered: initSession describes it, and hasFailed tells whether that failed.
     */
    public int createRTSPSession(String aURL, TrackSelector selector, ConsoleChannel.ConsoleChannelListener in_Listener)
            throws MalformedURLException
    {
        RTSPSession s = new RTSPSession(aURL, 0, selector);
        manageSession(s);
        s.addConsoleListener(in_Listener);
        return s.getSessionID();
    }

    /**
     * Gives the local RTP port of a selected track to the session, before startSession sends SETUP.
     */
    public void setListenningPort(int sessionId, int trackIndex, int port) throws IOException
    {
        // Throws IOException if the ID is not managed.
        getManagedSession(sessionId).setListenningPort(trackIndex, port);
    }

    /**
     * Returns the first match in creation order, or null. A match needs both the URL and the
     * selector to compare equal to 0.
     */
    private RTSPSession findRTSPSession(String aURL, TrackSelector selector)
    {
        synchronized (hashmapSessions)
        {
            for (int i = 0; i < vectorSessions.size(); i++)
            {
                RTSPSession s = vectorSessions.get(i);

                if ((s.getUrl().compareTo(aURL) == 0)
                        && (s.getTrackSelector().compareTo(selector) == 0))
                {

                    return s;
                }
            }

            return null;
        }
    }

    /**
     * The lookup result is dereferenced directly, so a session for this URL and player must
     * already have been created.
     */
    public int getManagedSessionID(String in_aURL, int in_mediaPlayerID)
    {
        RTSPSession s = getManagedSessionFromUrl(in_aURL, in_mediaPlayerID);
        return s.getSessionID();
    }

    /**
     * The order matters: the streaming setup must succeed, then update must produce an SDP file,
     * and only then are the RTP managers built. Returning false at either check leaves the RTP
     * managers unbuilt.
     */
    private boolean initializeRTPManagers(RTSPSession newSession)
    {
        newSession.initStreaming();

        if (newSession.hasFailed())
        {
            return false;
        }

        doUpdate(newSession);

        if (newSession.getSdpFile() == null)
        {
            return false;
        }

        newSession.initializeRTPManagers();
        return true;
    }

    /**
     * These accessors catch every exception, including an unknown ID, log it and return null (or
     * false). They never propagate an error.
     */
    public RTPManager getRTPManager(int id, TrackSelector selector)
    {
        try
        {
            return getManagedSession(id).getRTPManager(selector);
        }
        catch (Exception e)
        {
            log.error("getRTPManager", e);
        }
        return null;
    }

    public TrackInfo[] getTrackInfo(int id, TrackSelector selector)
    {
        try
        {
            return getManagedSession(id).getTrackInfo(selector);
        }
        catch (Exception e)
        {
            log.error("getRTPManager", e);
        }
        return null;
    }

    public SdpFile getSdpFile(int id)
    {
        try
        {
            return getManagedSession(id).getSdpFile();
        }
        catch (Exception e)
        {
            log.error("getSdpFile", e);
        }
        return null;
    }

    public boolean isEnablingRTPSync(int id)
    {
        try
        {
            return getManagedSession(id).isEnablingRTPSync();
        }
        catch (Exception e)
        {
            log.error("isEnablingRTPSync", e);
        }
        return false;
    }

    public String[] getRTPFormatParams(int id)
    {
        try
        {
            return getManagedSession(id).getRTPFormatParams();
        }
        catch (Exception e)
        {
            log.error("getRTPFormatParams", e);
        }
        return null;
    }

    /**
     * Like the accessors above, an unknown ID is only logged here.
     */
    public void triggerSessionCheck(int id)
    {
        try
        {
            RTSPSession session = getManagedSession(id);
            session.triggerSessionCheck();
        }
        catch (Exception e)
        {
            log.error("triggerSessionCheck", e);
        }
    }

    public void disableSessionCheck(int id)
    {
        try
        {
            RTSPSession session = getManagedSession(id);
            session.disableSessionCheck();
        }
        catch (Exception e)
        {
            log.error("disableSessionCheck", e);
        }
    }

    public String getServerID(int id)
    {
        try
        {
            return getManagedSession(id).getServerID();
        }
        catch (Exception e)
        {
            log.error("getServerID", e);
        }
        return null;
    }

    /**
     * Unlike the accessors above, these methods let the IOException for an unknown ID reach the
     * caller.
     */
    public TrackInfo[] getTrackInfos(int id) throws IOException
    {
        RTSPSession s = getManagedSession(id);
        return s.getTrackInfos();
    }

    public boolean isStreaming(int id) throws IOException
    {
        RTSPSession s = getManagedSession(id);
        return s.isStreaming();
    }

    public void removeConsoleListener(int id, ConsoleChannel.ConsoleChannelListener in_Listener) throws IOException
    {
        RTSPSession s = getManagedSession(id);

        s.removeConsoleListener(in_Listener);
    }

    public boolean hasFailed(int id) throws IOException
    {
        RTSPSession s = getManagedSession(id);
        return s.hasFailed();
    }

    public void startSession(int id) throws IOException
    {
        RTSPSession s = getManagedSession(id);

        s.startStreaming();
        // The update after starting is what lets a registered listener receive a started event.
        doUpdate(s);
    }

    public void initSession(int id) throws IOException
    {
        RTSPSession s = getManagedSession(id);

        s.initStreaming();
        doUpdate(s);
    }

    /**
     * Java monitors are reentrant, so the nested initSession and lookups run while this lock is
     * held. Only a session in the IDLE state is initialized. Any other state returns the first
     * track of the existing session. After initialization, a failure or a missing SDP file gives
     * null.
     */
    public TrackInfo setupSession(int sessionId) throws IOException
    {
        synchronized (this)
        {
            RTSPSession s = getManagedSession(sessionId);
            if (s.getCurrentState().compareTo("IDLE") == 0)
            {
                initSession(sessionId);
            }
            else
            {
                return getTrackInfos(sessionId)[0];
            }

            if (hasFailed(sessionId))
            {
                return null;
            }

            SdpFile sdpFile = getSdpFile(sessionId);

            if (sdpFile == null)
            {
                return null;
            }

            // Index 0 is the first track the session reports.
            TrackInfo trackSelected = getTrackInfos(sessionId)[0];

            if (trackSelected == null)
            {
                throw new IOException("Unable to select a track (" + s.getURL() + ')');
            }
            return trackSelected;
        }
    }

    public void stopSession(int id) throws IOException
    {
        RTSPSession s = getManagedSession(id);

        s.stopStreaming();
    }

    public void pauseSession(int id) throws IOException
    {
        RTSPSession s = getManagedSession(id);

        s.pauseStreaming();
    }

    /**
     * The session is unregistered under the map lock, so no other thread can look it up, and it is
     * then stopped outside the lock.
     */
    public void removeSession(int id) throws IOException
    {
        RTSPSession s;

        synchronized (hashmapSessions)
        {
            s = getManagedSession(id);
            // unmanageSession also drops the event listener and disposes the session before
            // stopImmediate runs.
            unmanageSession(s);
        }

        s.stopImmediate();
    }

    /**
     * These bulk operations call the session directly, without doUpdate, so no started or stopped
     * events are sent.
     */
    public void startAllSessions()
    {
        synchronized (hashmapSessions)
        {
            for (int i = 0; i < vectorSessions.size(); i++)
            {
                RTSPSession s = vectorSessions.get(i);
                s.startStreaming();
            }
        }
    }

    public void stopAllSessions()
    {
        synchronized (hashmapSessions)
        {
            for (int i = 0; i < vectorSessions.size(); i++)
            {
                RTSPSession s = vectorSessions.get(i);
                s.stopStreaming();
            }
        }
    }

    public void pauseAllSessions()
    {
        synchronized (hashmapSessions)
        {
            for (int i = 0; i < vectorSessions.size(); i++)
            {
                RTSPSession s = vectorSessions.get(i);
                s.pauseStreaming();
            }
        }
    }

    /**
     * Index 0 is always taken because unmanageSession removes it from the vector; the count is
     * read once beforehand. For example, with three sessions, each of three passes removes the
     * current head.
     */
    public void removeAllSessions()
    {
        synchronized (hashmapSessions)
        {
            int len = vectorSessions.size();

            for (int i = 0; i < len; i++)
            {
                RTSPSession s = vectorSessions.get(0);

                this.unmanageSession(s);
                s.stopImmediate();
            }
        }
    }

    /**
     * The listener is looked up by the session's hashCode. A stopped event fires when the session
     * was streaming or paused before the update and is neither afterwards. A started event fires
     * when it was neither before and is streaming afterwards. Going from paused to streaming
     * counts as already streaming, so that transition sends no event.
     */
    private void doUpdate(RTSPSession sess)
    {
        try
        {
            RTSPEventListener listener = getEventListener(sess.hashCode());
            RTSPEvent event = null;
            boolean wasStreaming = false;

            if (listener != null)
            {
                // The non-short-circuit | evaluates both calls.
                wasStreaming = sess.isStreaming() | sess.isPaused();
            }

            sess.update();

            if (listener != null)
            {
                if (wasStreaming && !sess.isStreaming() && !sess.isPaused())
                {
                    event = new RTSPEventStopped(sess.hashCode(), sess.getStatus());
                }
                else
                {
                    if (!wasStreaming && sess.isStreaming())
                    {
                        event = new RTSPEventStarted(sess.hashCode(), sess.getStatus(), sess.getTrackInfos());
                    }
                }

                if (event != null)
                {
                    eventDispatcher.send(listener, event);
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // Only this exception is caught; any other runtime exception from update reaches the
            // caller.
            log.error(e);
        }
    }

    private void _halt()
    {
        // The dispatcher is stopped before sessions are removed, so no further events are
        // delivered during shutdown.
        eventDispatcher.stop();
        removeAllSessions();
    }

    private void manageSession(RTSPSession s)
    {
        Integer key = new Integer(s.hashCode());

        synchronized (hashmapSessions)
        {

            // A key that is already present is ignored, so the vector never gets a duplicate
            // entry.
            if (!hashmapSessions.containsKey(key))
            {
                hashmapSessions.put(key, s);
                vectorSessions.add(s);
            }
        }
    }

    private void unmanageSession(RTSPSession s)
    {
        Integer key = new Integer(s.hashCode());

        synchronized (hashmapSessions)
        {
            if (hashmapSessions.containsKey(key))
            {
                hashmapSessions.remove(key);
                vectorSessions.remove(s);
            }
        }
        // The listener is dropped and the session disposed even if the session was not in the map.
        removeRtspEventListener(s.hashCode());
        s.dispose();
    }

    private RTSPSession getManagedSession(int id) throws IOException
    {
        RTSPSession s;

        synchronized (hashmapSessions)
        {
            // The int is boxed to match the map's Integer keys.
            if ((s = hashmapSessions.get(new Integer(id))) == null)
                throw new IOException("Invalid streaming session ID (RTSPManager)[" + id + ']');
        }

        return s;
    }

    /**
     * Looks up a managed session by the identifier generated from the URL and the media player ID.
     *
     * @param in_aURL
     * @param in_mediaPlayerID the ID of the media player
     * @return the managed session with the matching identifier, or null if none was found
     */
    public RTSPSession getManagedSessionFromUrl(String in_aURL, int in_mediaPlayerID)
    {
        synchronized (hashmapSessions)
        {
            String uniqueIdentifier = RTSPSession.generateSessionIdentifier(in_aURL, in_mediaPlayerID);

            Iterator<RTSPSession> sessionsItr = vectorSessions.iterator();

            while (sessionsItr.hasNext())
            {
                RTSPSession nextSession = sessionsItr.next();

                if (nextSession != null)
                {
                    // Identifiers that differ only in letter case are treated as the same session.
                    if (nextSession.getSessionIdentifier().equalsIgnoreCase(uniqueIdentifier))
                    {
                        return nextSession;
                    }
                }
            }
            return null;
        }
    }

    public void addRtspEventListener(RTSPEventListener l, int sessionId)
    {
        synchronized (hashmapEvtListeners)
        {
            Integer key = new Integer(sessionId);
            // Replaces any listener already registered for this key.
            hashmapEvtListeners.put(key, l);
        }
    }

    public void removeRtspEventListener(RTSPEventListener l, int sessionId)
    {
        synchronized (hashmapEvtListeners)
        {
            Integer key = new Integer(sessionId);
            Object obj = hashmapEvtListeners.get(key);
            // Compares by identity, so the entry is removed only if it still holds this exact
            // listener.
            if (obj == l)
            {
                hashmapEvtListeners.remove(key);
            }
        }
    }

    public void removeRtspEventListener(int sessionId)
    {
        synchronized (hashmapEvtListeners)
        {
            Integer key = new Integer(sessionId);
            hashmapEvtListeners.remove(key);
        }
    }

    /**
     * Removes every key bound to this listener; removing through the iterator keeps the key-set
     * iteration valid.
     */
    public void removeRtspEventListener(RTSPEventListener l)
    {
        synchronized (hashmapEvtListeners)
        {
            Iterator<Integer> it = hashmapEvtListeners.keySet().iterator();
            while (it.hasNext())
            {
                Integer key = it.next();
                RTSPEventListener rel = hashmapEvtListeners.get(key);
                if (rel == l)
                {
                    it.remove();
                }
            }
        }
    }

    private RTSPEventListener getEventListener(int sessionId)
    {
        synchronized (hashmapEvtListeners)
        {
            Integer key = new Integer(sessionId);
            Object obj = hashmapEvtListeners.get(key);
            // Returns null when no listener is registered, which makes doUpdate skip event
            // creation.
            return (RTSPEventListener) obj;
        }
    }

    /**
     * Pairs a listener with the event to deliver to it on the dispatcher thread.
     */
    static class EventEntry
    {
        public RTSPEventListener listener;
        public RTSPEvent event;

        public EventEntry(RTSPEventListener l, RTSPEvent e)
        {
            listener = l;
            event = e;
        }
    }

    static class EventDispatcher implements Runnable
    {
        /**
         * Volatile so that stop's write of null is seen by the run loop. The loop continues only
         * while this field holds the running thread.
         */
        private volatile Thread blinker;

        private MTQueue evtQueue = new MTQueue();

        public void send(RTSPEventListener l, RTSPEvent e)
        {
            evtQueue.send(new EventEntry(l, e));
        }

        public void run()
        {
            Thread thisThread = Thread.currentThread();
            blinker = thisThread;
            thisThread.setPriority(Thread.MAX_PRIORITY);

            while (blinker == thisThread)
            {
                try
                {
                    // The loop ends when get throws MTQueue.Closed or InterruptedException.
                    EventEntry entry = (EventEntry) evtQueue.get();

                    entry.listener.rtspUpdate(entry.event);
                }
                catch (MTQueue.Closed ce)
                {
                    log.debug("RTSPManager EventDispatcher quitting because event queue closed");

                    return;
                }
                catch (InterruptedException ie)
                {
                    log.debug("RTSPManager EventDispatcher quitting on InterruptedException", ie);

                    return;
                }
                catch (Exception e)
                // Don't throw anything from here
                {
                    // Any other exception from a listener is logged and the loop continues, so one
                    // failing listener does not stop delivery to the rest.
                    log.error("Exception in RTSPManager EventDispatcher", e);
                }
            }
        }

        public void start()
        {
            Thread t = new Thread(this, "RTSPManager EventDispatcher thread");
            // A daemon thread does not keep the JVM alive after other threads end.
            t.setDaemon(true);
            t.start();
        }

        public void stop()
        {
            // blinker is read before it is cleared, so the thread that was running can still be
            // interrupted.
            Thread tmp = blinker;
            blinker = null;

            evtQueue.close();

            if (tmp != null)
            {
                tmp.interrupt();
            }
        }
    }

    /**
     * Read and written only inside the class-synchronized getInstance and halt.
     */
    private static RTSPManager _instance = null;
}
