/*
 * Serves a two-track session description from a temporary folder through a local streaming server,
 * then drives RTSPManager through session creation, initialization, per-track ports and start. It
 * then sends a datagram to each track's media port and expects it back on the reader's socket. The
 * first test removes the session through the manager, the last through RTSPSessionRemover, and
 * both then check that datagrams stop arriving. Setup and teardown create and delete the sockets,
 * the folder and the description file.
 */
package com.briberia.streaming.tools.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briberia.icontrol.tools.ConsoleChannel;
import com.briberia.stubs.rtspserver.StreamingServer;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The exchange a reader makes through RTSPManager, RTSPSession and RTSPClient with the
 * streaming-server stand-in: OPTIONS and DESCRIBE, one SETUP per track with the reader's ports,
 * PLAY (the stand-in then relays the sender's datagrams to those ports), TEARDOWN; and the
 * TEARDOWN RTSPSessionRemover sends.
 */
public class RTSPManagerTest
{
    private File movies;
    private StreamingServer server;
    private DatagramSocket[] reader = new DatagramSocket[2];
    private int[] mediaPorts = new int[2];

    @Before
    public void setUp() throws Exception
    {
        // A temporary file name is turned into a directory by deleting the file and creating a
        // directory in its place.
        movies = File.createTempFile("movies", "");
        movies.delete();
        movies.mkdir();
        for (int i = 0; i < 2; i++)
        {
            // Binding and closing a socket yields a free port for the description's media line.
            // The reader sockets are separate ports that the manager hands to the server.
            DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            mediaPorts[i] = s.getLocalPort();
            s.close();
            reader[i] = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            // A 3-second timeout makes a missing relayed datagram fail the receive instead of
            // blocking.
            reader[i].setSoTimeout(3000);
        }
        // as ffmpeg writes it: no a=control, no rtpmap for the static payload types
        FileWriter w = new FileWriter(new File(movies, "test.sdp"));
        // Track 0 is video with payload type 26 and track 1 is audio with payload type 0, in that
        // order.
        w.write("v=0\no=- 0 0 IN IP4 127.0.0.1\ns=No Name\nc=IN IP4 127.0.0.1\nt=0 0\n"
                + "m=video " + mediaPorts[0] + " RTP/AVP 26\nm=audio " + mediaPorts[1] + " RTP/AVP 0\n");
        w.close();
        server = new StreamingServer(0, movies.getPath());
        server.start();
    }

    @After
    public void tearDown()
    {
        server.stop();
        for (int i = 0; i < 2; i++)
        {
            reader[i].close();
        }
        // The file must be deleted before its directory, since delete fails on a non-empty
        // directory.
        new File(movies, "test.sdp").delete();
        movies.delete();
    }

    /** The reader's calls up to PLAY; the stand-in then relays to the reader's ports. */
    private int play(final BlockingQueue<RTSPEvent> events) throws Exception
    {
        RTSPManager manager = RTSPManager.getInstance();
        String url = "rtsp://127.0.0.1:" + server.getPort() + "/test.sdp";

        // The all-tracks selector keeps both tracks; log output goes to a console channel.
        int id = manager.createRTSPSession(url, DefaultTrackSelectors.getAllTracksSelector(),
                new ConsoleChannel(org.apache.log4j.Logger.getLogger(getClass())).getForwardedListener());
        // The listener is added before initSession, so the started event cannot be missed.
        manager.addRtspEventListener(new RTSPEventListener()
        {
            public void rtspUpdate(RTSPEvent event)
            {
                events.add(event);
            }
        }, id);
        manager.initSession(id);
        assertFalse(manager.hasFailed(id));

        TrackInfo[] tracks = manager.getTrackInfos(id);
        assertEquals(2, tracks.length);
        // With no rtpmap line, payload type 26 must still resolve to the JPEG codec at a 90000
        // clock.
        assertEquals("JPEG/90000", tracks[0].getCodec());
        for (int i = 0; i < 2; i++)
        {
            // Each track's client port is set to its reader socket before startSession sends
            // SETUP.
            manager.setListenningPort(id, i, reader[i].getLocalPort());
        }
        manager.startSession(id);
        assertTrue(manager.isStreaming(id));

        for (int i = 0; i < 2; i++)
        {
            // For each track, a datagram sent to the media port must reach the reader from that
            // track's server port with its bytes unchanged.
            assertTrue(tracks[i].getServerPort() > 0);
            byte[] data = {(byte) 0x80, (byte) i};
            send(i, data);
            DatagramPacket p = new DatagramPacket(new byte[16], 16);
            reader[i].receive(p);
            assertEquals(tracks[i].getServerPort(), p.getPort());
            assertArrayEquals(data, Arrays.copyOf(p.getData(), p.getLength()));
        }
        return id;
    }

    /**
     * A one-shot unbound socket sends to the description's media port on the loopback address.
     */
    private void send(int track, byte[] data) throws Exception
    {
        DatagramSocket sender = new DatagramSocket();
        sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), mediaPorts[track]));
        sender.close();
    }

    private void assertNotRelayed() throws Exception
    {
        // The short timeout keeps the negative check quick. Only a SocketTimeoutException counts
        // as success, and any datagram received fails the test.
        reader[0].setSoTimeout(300);
        send(0, new byte[2]);
        try
        {
            reader[0].receive(new DatagramPacket(new byte[16], 16));
            fail("still relayed after TEARDOWN");
        }
        catch (SocketTimeoutException e)
        {
        }
    }

    @Test
    public void sessionOfAReader() throws Exception
    {
        BlockingQueue<RTSPEvent> events = new LinkedBlockingQueue<RTSPEvent>();
        int id = play(events);

        // After play, the first event delivered must be RTSPEventStarted.
        assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof RTSPEventStarted);
        RTSPManager.getInstance().removeSession(id);
        assertNotRelayed();
    }

    /** A client made with the URL alone takes every track. */
    @Test
    public void clientWithOnlyAUrlSelectsAllTracks() throws Exception
    {
        // connect and initRTPstream bring the client up, with no selector or listener given.
        RTSPClient client = new RTSPClient("rtsp://127.0.0.1:" + server.getPort() + "/test.sdp");
        client.connect();
        client.initRTPstream();
        assertEquals(2, client.getSelectedTracks().length);
        client.close();
    }

    /** RTSPSessionRemover finds the session through the admin module and tears it down. */
    @Test
    public void sessionRemoverTearsDownALiveSession() throws Exception
    {
        int id = play(new LinkedBlockingQueue<RTSPEvent>());

        // The remover is pointed at the test server's host and port and must report that it
        // removed the session for that URL.
        RTSPSessionRemover.setDssAccessParams("127.0.0.1", server.getPort());
        assertTrue(RTSPSessionRemover.removeAllSessionsWithUrl("rtsp://127.0.0.1:" + server.getPort() + "/test.sdp"));
        assertNotRelayed();
        // The manager's own session is removed afterwards so no session outlives the test.
        RTSPManager.getInstance().removeSession(id);
    }
}
