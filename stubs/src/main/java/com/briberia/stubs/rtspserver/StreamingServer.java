/*
 * Relays RTP and RTCP from senders to RTSP clients: a daemon accept thread starts a thread per
 * connection, and serve parses each request and its headers, then passes it to handle or, for an
 * HTTP request line, to admin. SETUP creates or joins a Session in the shared, locked session map
 * and adds an Output bound to a Reflector, which is shared by every session whose track names the
 * same SDP file and m= port. Each Reflector runs two relay threads that copy each incoming
 * datagram to its playing outputs, and closes its sockets when its last output is removed. Ending
 * a session, by TEARDOWN, by its connection closing or by stop, closes its outputs and so releases
 * the reflectors.
 */
package com.briberia.stubs.rtspserver;

import com.briberia.streaming.tools.MTRtpHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Stands in for the streaming server that the RTSP client side was built for (RTSPClient,
 * RTSPManager, RtspMediaStreamReader), that MTRtpTransmitter feeds, and whose admin module
 * RTSPSessionRemover asks. It listens for RTSP, and takes the senders' RTP and RTCP, on every
 * local address.
 * <p>
 * It serves the SDP files of its movies folder as rtsp://host[:port]/NAME.sdp: DESCRIBE answers
 * the file with an o= line, a=control:trackID=N in each m= section (N from 1) and the rtpmap of a
 * static payload type that has none. SETUP takes client_port and answers server_port and a Session
 * id; PLAY relays the RTP and RTCP datagrams that a sender sends to the m= port and port+1 of the
 * SDP to the client's ports on the address its RTSP connection comes from, from server ports on
 * the address that connection reached; PAUSE stops relaying; TEARDOWN (from any connection) ends
 * the session. A session also ends when its RTSP connection closes.
 * <p>
 * GET /modules/admin/server/qtssSvrClientSessions/... (HTTP) lists the live sessions, one
 * Container= line each, followed by qtssCliSesRTSPSessionID="id" and qtssCliSesFullURL="url".
 * <p>
 * Usage: StreamingServer [RTSP port (554)] [movies folder (MTRtpHelper's)]
 */
public class StreamingServer
{
    private static final Logger log = Logger.getLogger(StreamingServer.class);

    public static final int DEFAULT_PORT = 554;

    private static final String SERVER = "StreamingServerStandIn/1.0";
    private static final String ADMIN_PATH = "/modules/admin/server/qtssSvrClientSessions";

    private static final Pattern TRACK_URL = Pattern.compile("^(.*)/(?:trackID=|track)(\\d+)$");
    private static final Pattern CLIENT_PORT = Pattern.compile("client_port=(\\d+)-(\\d+)");

    /** rtpmap of the static payload types (RFC 3551) that the SDP parser can't default */
    private static final Map<Integer, String> STATIC_RTPMAP = new HashMap<Integer, String>();

    static
    {
        STATIC_RTPMAP.put(0, "PCMU/8000");
        STATIC_RTPMAP.put(3, "GSM/8000");
        STATIC_RTPMAP.put(4, "G723/8000");
        STATIC_RTPMAP.put(5, "DVI4/8000");
        STATIC_RTPMAP.put(8, "PCMA/8000");
        STATIC_RTPMAP.put(26, "JPEG/90000");
        STATIC_RTPMAP.put(34, "H263/90000");
    }

    private ServerSocket m_Server;
    private File m_Movies;
    private Random m_Random = new Random();
    /** session id -> Session */
    private Map<String, Session> m_Sessions = new HashMap<String, Session>();
    /** SDP file path + "#" + m= port -> Reflector */
    private Map<String, Reflector> m_Reflectors = new HashMap<String, Reflector>();

    public StreamingServer(int port, String moviesFolder) throws IOException
    {
        m_Server = new ServerSocket(port);
        m_Movies = new File(moviesFolder);
    }

    public int getPort()
    {
        return m_Server.getLocalPort();
    }

    public void start()
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                while (!m_Server.isClosed())
                {
                    try
                    {
                        final Socket s = m_Server.accept();
                        Thread c = new Thread(new Runnable()
                        {
                            public void run()
                            {
                                serve(s);
                            }
                        }, "StreamingServer connection");
                        c.setDaemon(true);
                        c.start();
                    }
                    catch (IOException e)
                    {
                        log.debug("accept - " + e);
                    }
                }
            }
        }, "StreamingServer accept");
        t.setDaemon(true);
        t.start();
        log.info("RTSP on port " + getPort() + ", movies in " + m_Movies.getAbsolutePath());
    }

    public void stop()
    {
        try
        {
            m_Server.close();
        }
        catch (IOException e)
        {
        }

        List<Session> all;
        synchronized (m_Sessions)
        {
            all = new ArrayList<Session>(m_Sessions.values());
        }
        for (Session s : all)
        {
            endSession(s);
        }
    }

    /**
     * One RTSP connection, or one admin request.
     */
    private void serve(Socket s)
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            OutputStream out = s.getOutputStream();
            String line;

            while ((line = in.readLine()) != null)
            {
                if (line.length() == 0)
                {
                    continue;
                }

                String[] req = line.split(" ");
                Map<String, String> headers = new HashMap<String, String>();
                String h;

                while ((h = in.readLine()) != null && h.length() > 0)
                {
                    int colon = h.indexOf(':');
                    if (colon > 0)
                    {
                        headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                    }
                }

                if (req.length == 3 && req[2].startsWith("HTTP/"))
                {
                    admin(req[1], out);
                    break;
                }
                if (req.length != 3)
                {
                    reply(out, "400 Bad Request", headers, "", null);
                    continue;
                }
                handle(req[0], req[1], headers, out, s);
            }
        }
        catch (IOException e)
        {
            log.debug("connection - " + e);
        }
        finally
        {
            try
            {
                s.close();
            }
            catch (IOException e)
            {
            }
            endSessionsOf(s);
        }
    }

    private void handle(String method, String url, Map<String, String> headers, OutputStream out, Socket conn)
            throws IOException
    {
        String sid = headers.get("session");
        Session session = null;

        if (sid != null)
        {
            sid = sid.split(";")[0].trim();
            synchronized (m_Sessions)
            {
                session = m_Sessions.get(sid);
            }
        }

        if (method.equals("OPTIONS"))
        {
            reply(out, "200 OK", headers, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN\r\n", null);
        }
        else if (method.equals("DESCRIBE"))
        {
            List<String> sdp = describe(url);
            if (sdp == null)
            {
                reply(out, "404 Not Found", headers, "", null);
                return;
            }
            StringBuilder body = new StringBuilder();
            for (String l : sdp)
            {
                body.append(l).append("\r\n");
            }
            reply(out, "200 OK", headers, "Content-Type: application/sdp\r\nContent-Base: " + url + "/\r\n", body.toString());
        }
        else if (method.equals("SETUP"))
        {
            setup(url, headers, out, conn, sid, session);
        }
        else if (!method.equals("PLAY") && !method.equals("PAUSE") && !method.equals("TEARDOWN"))
        {
            reply(out, "501 Not Implemented", headers, "", null);
        }
        else if (session == null)
        {
            reply(out, "454 Session Not Found", headers, "", null);
        }
        else
        {
            if (method.equals("TEARDOWN"))
            {
                endSession(session);
            }
            else
            {
                for (Output o : session.outputs)
                {
                    o.playing = method.equals("PLAY");
                }
                log.info(method + " " + session.url + " session " + session.id);
            }
            reply(out, "200 OK", headers, "Session: " + session.id + "\r\n", null);
        }
    }

    private void setup(String url, Map<String, String> headers, OutputStream out, Socket conn, String sid, Session session)
            throws IOException
    {
        Matcher track = TRACK_URL.matcher(url);
        Matcher ports = CLIENT_PORT.matcher(String.valueOf(headers.get("transport")));

        if (sid != null && session == null)
        {
            reply(out, "454 Session Not Found", headers, "", null);
            return;
        }
        if (!track.matches() || !ports.find() || headers.get("transport").indexOf("/TCP") >= 0)
        {
            reply(out, "461 Unsupported Transport", headers, "", null);
            return;
        }

        File file = movie(track.group(1));
        int mport = (file == null) ? -1 : mediaPort(file, Integer.parseInt(track.group(2)));
        if (mport <= 0)
        {
            reply(out, "404 Not Found", headers, "", null);
            return;
        }

        if (session == null)
        {
            session = new Session();
            session.id = Long.toString(m_Random.nextLong() & Long.MAX_VALUE);
            session.url = track.group(1);
            session.owner = conn;
            synchronized (m_Sessions)
            {
                m_Sessions.put(session.id, session);
            }
        }

        Output o = new Output();
        try
        {
            o.reflector = reflector(file, mport);
            o.openPorts(conn.getLocalAddress());
        }
        catch (IOException e)
        {
            log.error("SETUP " + url, e);
            o.close();
            reply(out, "500 Internal Server Error", headers, "", null);
            return;
        }
        o.client = new InetSocketAddress(conn.getInetAddress(), Integer.parseInt(ports.group(1)));
        o.clientRtcp = new InetSocketAddress(conn.getInetAddress(), Integer.parseInt(ports.group(2)));
        session.outputs.add(o);
        o.reflector.outputs.add(o);

        int sp = o.rtp.getLocalPort();
        reply(out, "200 OK", headers, "Transport: RTP/AVP;unicast;client_port=" + ports.group(1) + "-" + ports.group(2)
                + ";server_port=" + sp + "-" + (sp + 1) + "\r\nSession: " + session.id + "\r\n", null);
        log.info("SETUP " + url + " session " + session.id + ": " + mport + " -> " + o.client.getPort());
    }

    /**
     * The SDP of the movie the URL names, reflected: an o= line, the m= sections with
     * a=control:trackID=N and an rtpmap for a static payload type that has none. Null if no file.
     */
    private List<String> describe(String url) throws IOException
    {
        File file = movie(url);
        if (file == null)
        {
            return null;
        }

        List<String> in = readLines(file);
        List<String> sdp = new ArrayList<String>();
        boolean hasOrigin = false;
        int track = 0;
        int payload = -1;
        boolean hasRtpmap = false;

        for (String l : in)
        {
            hasOrigin |= l.startsWith("o=");
        }
        for (String l : in)
        {
            if (l.startsWith("m="))
            {
                endSection(sdp, track, payload, hasRtpmap);
                track++;
                String[] f = l.split(" ");
                payload = (f.length > 3) ? Integer.parseInt(f[3].trim()) : -1;
                hasRtpmap = false;
            }
            else if (track > 0 && l.startsWith("a=control:"))
            {
                continue;
            }
            hasRtpmap |= l.startsWith("a=rtpmap:");
            sdp.add(l);
            if (!hasOrigin && l.startsWith("v="))
            {
                sdp.add("o=- 0 0 IN IP4 127.0.0.1");
                hasOrigin = true;
            }
        }
        endSection(sdp, track, payload, hasRtpmap);
        if (!hasOrigin)
        {
            sdp.add(0, "o=- 0 0 IN IP4 127.0.0.1");
        }
        return sdp;
    }

    private static void endSection(List<String> sdp, int track, int payload, boolean hasRtpmap)
    {
        if (track == 0)
        {
            return;
        }
        if (!hasRtpmap && STATIC_RTPMAP.containsKey(payload))
        {
            sdp.add("a=rtpmap:" + payload + " " + STATIC_RTPMAP.get(payload));
        }
        sdp.add("a=control:trackID=" + track);
    }

    /**
     * The m= port of track N (from 1) of an SDP file, or -1.
     */
    private static int mediaPort(File file, int track) throws IOException
    {
        int n = 0;

        for (String l : readLines(file))
        {
            if (l.startsWith("m=") && ++n == track)
            {
                return Integer.parseInt(l.split(" ")[1]);
            }
        }
        return -1;
    }

    /**
     * The file in the movies folder that rtsp://host[:port]/PATH names, or null.
     */
    private File movie(String url)
    {
        int slash = url.startsWith("rtsp://") ? url.indexOf('/', 7) : -1;
        String path = (slash < 0) ? "" : url.substring(slash + 1);
        int query = path.indexOf('?');

        if (query >= 0)
        {
            path = path.substring(0, query);
        }
        if (path.length() == 0 || path.contains(".."))
        {
            return null;
        }
        File f = new File(m_Movies, path);
        return f.isFile() ? f : null;
    }

    private static List<String> readLines(File file) throws IOException
    {
        List<String> lines = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new FileReader(file));
        try
        {
            String l;
            while ((l = r.readLine()) != null)
            {
                if (l.trim().length() > 0)
                {
                    lines.add(l.trim());
                }
            }
        }
        finally
        {
            r.close();
        }
        return lines;
    }

    private synchronized Reflector reflector(File file, int port) throws IOException
    {
        String key = file.getCanonicalPath() + "#" + port;
        Reflector r = m_Reflectors.get(key);

        if (r == null)
        {
            r = new Reflector(key, port);
            m_Reflectors.put(key, r);
        }
        return r;
    }

    private void endSessionsOf(Socket conn)
    {
        List<Session> owned = new ArrayList<Session>();

        synchronized (m_Sessions)
        {
            for (Session s : m_Sessions.values())
            {
                if (s.owner == conn)
                {
                    owned.add(s);
                }
            }
        }
        for (Session s : owned)
        {
            endSession(s);
        }
    }

    private void endSession(Session s)
    {
        synchronized (m_Sessions)
        {
            if (m_Sessions.remove(s.id) == null)
            {
                return;
            }
        }
        for (Output o : s.outputs)
        {
            o.close();
        }
        log.info("TEARDOWN " + s.url + " session " + s.id);
    }

    private void admin(String path, OutputStream out) throws IOException
    {
        StringBuilder sb = new StringBuilder();

        if (!path.startsWith(ADMIN_PATH))
        {
            sb.append("HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n");
        }
        else
        {
            sb.append("HTTP/1.1 200 OK\r\nServer: ").append(SERVER).append("\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n");
            synchronized (m_Sessions)
            {
                for (Session s : m_Sessions.values())
                {
                    sb.append("Container=\"/server/qtssSvrClientSessions/").append(s.id).append("\"\r\n");
                    sb.append("qtssCliSesRTSPSessionID=\"").append(s.id).append("\"\r\n");
                    sb.append("qtssCliSesFullURL=\"").append(s.url).append("\"\r\n");
                }
            }
        }
        out.write(sb.toString().getBytes("ISO-8859-1"));
        out.flush();
    }

    private static void reply(OutputStream out, String status, Map<String, String> req, String headers, String body)
            throws IOException
    {
        StringBuilder sb = new StringBuilder("RTSP/1.0 ").append(status).append("\r\n");

        sb.append("CSeq: ").append(req.get("cseq")).append("\r\nServer: ").append(SERVER).append("\r\n").append(headers);
        if (body != null)
        {
            sb.append("Content-Length: ").append(body.length()).append("\r\n");
        }
        sb.append("\r\n");
        if (body != null)
        {
            sb.append(body);
        }
        out.write(sb.toString().getBytes("ISO-8859-1"));
        out.flush();
    }

    static class Session
    {
        String id;
        String url;
        Socket owner;
        List<Output> outputs = new CopyOnWriteArrayList<Output>();
    }

    /**
     * One track of one session: the server port pair it sends from, and the client's ports.
     */
    class Output
    {
        Reflector reflector;
        DatagramSocket rtp;
        DatagramSocket rtcp;
        InetSocketAddress client;
        InetSocketAddress clientRtcp;
        volatile boolean playing = false;

        /** an even port and the next one */
        void openPorts(InetAddress addr) throws IOException
        {
            for (int i = 0; i < 100 && rtcp == null; i++)
            {
                rtp = new DatagramSocket(0, addr);
                if (rtp.getLocalPort() % 2 == 0)
                {
                    try
                    {
                        rtcp = new DatagramSocket(rtp.getLocalPort() + 1, addr);
                        return;
                    }
                    catch (SocketException e)
                    {
                    }
                }
                rtp.close();
                rtp = null;
            }
            throw new IOException("No free server port pair");
        }

        void close()
        {
            playing = false;
            if (reflector != null)
            {
                reflector.remove(this);
            }
            if (rtp != null)
            {
                rtp.close();
            }
            if (rtcp != null)
            {
                rtcp.close();
            }
        }
    }

    /**
     * Receives what a sender sends to one m= port (RTP) and the next (RTCP), and hands each
     * datagram on to the outputs that play. Closed with its last output.
     */
    class Reflector
    {
        String key;
        DatagramSocket rtpIn;
        DatagramSocket rtcpIn;
        List<Output> outputs = new CopyOnWriteArrayList<Output>();

        Reflector(String in_key, int port) throws IOException
        {
            key = in_key;
            rtpIn = new DatagramSocket(port);
            try
            {
                rtcpIn = new DatagramSocket(port + 1);
            }
            catch (IOException e)
            {
                rtpIn.close();
                throw e;
            }
            relay(rtpIn, false);
            relay(rtcpIn, true);
        }

        private void relay(final DatagramSocket in, final boolean isRtcp)
        {
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    byte[] buf = new byte[65536];
                    DatagramPacket p = new DatagramPacket(buf, buf.length);

                    while (!in.isClosed())
                    {
                        try
                        {
                            p.setLength(buf.length);
                            in.receive(p);
                        }
                        catch (IOException e)
                        {
                            log.debug("relay " + key + " - " + e);
                            continue;
                        }
                        for (Iterator<Output> it = outputs.iterator(); it.hasNext();)
                        {
                            Output o = it.next();
                            try
                            {
                                if (o.playing)
                                {
                                    (isRtcp ? o.rtcp : o.rtp).send(new DatagramPacket(buf, p.getLength(), isRtcp ? o.clientRtcp : o.client));
                                }
                            }
                            catch (IOException e)
                            {
                                log.debug("relay " + key + " - " + e);
                            }
                        }
                    }
                }
            }, "StreamingServer relay " + key + (isRtcp ? " RTCP" : " RTP"));
            t.setDaemon(true);
            t.start();
        }

        void remove(Output o)
        {
            synchronized (StreamingServer.this)
            {
                outputs.remove(o);
                if (outputs.isEmpty())
                {
                    m_Reflectors.remove(key);
                    rtpIn.close();
                    rtcpIn.close();
                }
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        BasicConfigurator.configure();

        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String movies = (args.length > 1) ? args[1] : MTRtpHelper.getMoviesPath();

        new StreamingServer(port, movies).start();
        synchronized (StreamingServer.class)
        {
            try
            {
                StreamingServer.class.wait();
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
