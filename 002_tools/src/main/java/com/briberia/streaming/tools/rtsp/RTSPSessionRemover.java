package com.briberia.streaming.tools.rtsp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Stops RTSP sessions on a DSS server. It lists the client sessions through the server's HTTP
 * admin interface, then sends a stop over a separate RTSP connection to each session that matches.
 */
public class RTSPSessionRemover
{
    private static final Logger log = Logger.getLogger(RTSPSessionRemover.class);

    /**
     * ASCII space and '=', used when parsing the admin response.
     */
    private final int DSS_SPACE = 0x20;
    private final int DSS_EQUAL = 0x3d;

    private final String DSS_CONTAINER_HEADER  = "Container=";
    private final String DSS_CLI_SID_HEADER    = "qtssCliSesRTSPSessionID=";
    private final String DSS_CLI_URL_HEADER    = "qtssCliSesFullURL=";

    private static Object locker = new Object();
    private static RTSPSessionRemover rtspSessionRemover;

    private static String addr      = "localhost";
    private static String authString = "";
    private static int    port      = 554;

    /**
     * Socket read timeout in milliseconds. A stalled read fails the whole doRemoves call, which
     * then returns false.
     */
    private static final int DSS_ADMIN_WAIT_TIME = 3000;

    /**
     * This method can be called to specify the address of a remote DSS server and the port the hosts the RTSP server.
     * If this method is not called, localhost and the standard 554 port will be used.
     *
     * @param remoteAddr The address (FQDN) of the DSS server.
     * @param remotePort The port on which the RTSP server is listening on the remote host.
     */
    public static void setDssAccessParams( String remoteAddr, int remotePort )
    {
        if ( remoteAddr == null )
        {
            throw new IllegalArgumentException("Argument remoteAddr can not be null");
        }
        // Any value from 0 to 65535 is accepted, including 0.
        if (( remotePort < 0 ) || ( remotePort > 65535 ))
        {
            throw new IllegalArgumentException("Argument remotePort out of range");
        }
        addr = remoteAddr;
        port = remotePort;
    }

    /** This method specifies the authentication info for the DSS server.
    * @param auth String. The Authentication info (BASE64 string) that will be passed to the DSS when making the request.
    * Must not be null.
    */
    public static void setDssAuthInfo( String auth )
    {
        if ( auth == null )
        {
            throw new IllegalArgumentException("Argument auth can not be null");
        }
        authString = auth;
    }

    /**
     * This method forces the underlying RTSP server to remove all session that were started using the specified URL.
     * @param url A String.  The URL of the session.
     * @return A boolean. True if successful, false otherwise
     */
    public static boolean removeAllSessionsWithUrl(String url)
    {
        // An empty URL is rejected as well as null.
        if (( url == null ) || ( url.length() == 0 ))
        {
            throw new IllegalArgumentException("Argument URL can not be null");
        }

        // The socket and streams are instance fields, so removals are serialised on locker to keep
        // two calls from sharing a connection.
        synchronized (locker)
        {
            if ( rtspSessionRemover == null )
            {
                rtspSessionRemover = new RTSPSessionRemover();
            }
            return rtspSessionRemover.doRemoves( url );
        }
    }

    /**
     * This method forces the underlying RTSP server to remove all sessions whose URL contains the specified prefix.
     * @param prefix  the prefix of the sessions that need to be closed. If <code>prefix</code> is<code>Foo</code>
     *                the following sessions will be closed: <code>Foo.h264</code>,
     *                <code>Foo.mpeg2</code>, <code>Foo.jpeg</code>, ...
     * @return A boolean. True if successful, false otherwise
     */
    public static boolean removeAllSessionsWithUrlPrefix(String prefix)
    {
        if (( prefix == null ) || ( prefix.length() == 0 ))
        {
            throw new IllegalArgumentException("Argument prefix can not be null");
        }

        synchronized (locker)
        {
            if ( rtspSessionRemover == null )
            {
                rtspSessionRemover = new RTSPSessionRemover();
            }
            return rtspSessionRemover.doRemoves( prefix, true );
        }
    }

    /**
     * This will perform a loop on on every clients.
     * We can match on a prefix or on a complete URL, depending on <code>isPrefix</code>.
     *
     * @param url String containing the URL to be compared.
     * @return boolean
     */
    protected boolean doRemoves( String url, boolean isPrefix )
    {
        try
        {
            String currSid  = null;
            String currUrl  = null;

            try
            {
                connect();
            }
            catch ( IOException exc )
            {
                log.info("[doRemoves] Could not connect to :" + addr + ":" + port );
                return false;
            }
            String request ="GET /modules/admin/server/qtssSvrClientSessions/*/*?" +
                            "command=get+filter1=qtssCliSesRTSPSessionID+filter1=qtssCliSesFullURL " +
                            "HTTP/1.1\nUser-Agent: Moi-meme\nAccept: */*\n" +
                            "Authorization: Basic " + authString + "\n\n";

            os.write( request );
            os.flush();
            // Half-closing the socket marks the end of the request. readLine then returns null
            // once the server has sent everything and closed.
            mySocket.shutdownOutput();

            boolean isHeader      = true;
            boolean isFirstLine   = true;
            boolean hasPrevious   = false;

            String line;
            while ( ( line = is.readLine() ) != null )
            {
                if ( isHeader )
                {
                    if ( isFirstLine )
                    {
                        isFirstLine = false;
                        // Example: "HTTP/1.1 200 OK" gives i = 9 and a status of "200". A non-200
                        // status is logged, and the call returns false.
                        int i = line.indexOf( DSS_SPACE ) + 1;
                        String httpStatus = line.substring( i, line.indexOf( DSS_SPACE, i ) );

                        if ( !httpStatus.equals("200"))
                        {
                            log.error("[doRemoves] Server returned error: " + httpStatus );
                            return false;
                        }
                        continue;
                    }

                    // A blank line ends the HTTP headers. Every line after it is body.
                    if ( line.equals("") )
                    {
                        isHeader = false;
                    }
                    continue;
                }

                /*
                 * Each "Container=" line starts a new client entry, followed by its
                 * session ID and URL lines. The previous entry is checked when the
                 * next one begins.
                 */

                if ( line.startsWith( DSS_CONTAINER_HEADER ) ) // "Container="
                {
                    // The first "Container=" line has no entry before it to check.
                    if ( !hasPrevious )
                    {
                        hasPrevious = true;
                        continue;
                    }

                    boolean match;
                    if (isPrefix)
                    {
                        match = currUrl != null && matchUrlPrefix(url, currUrl);
                    }
                    else
                    {
                        match = currUrl != null && matchUrl(url, currUrl);
                    }

                    if (match)
                    {
                        // An entry without a URL never matches. If the entry lacks a session ID,
                        // killClient throws. That ends the scan, and the method returns false.
                        killClient( currUrl, currSid );
                    }

                    currSid = null;
                    currUrl = null;
                }
                else if ( line.startsWith( DSS_CLI_SID_HEADER ) ) // "qtssCliSesRTSPSessionID="
                {
                    // Skips '=' and the next character and drops the final character. Example:
                    // qtssCliSesRTSPSessionID="123" yields 123.
                    currSid = line.substring( line.indexOf( DSS_EQUAL ) + 2, line.length() - 1 );
                }
                else if ( line.startsWith( DSS_CLI_URL_HEADER ) ) // "qtssCliSesFullURL="
                {
                    currUrl = line.substring( line.indexOf( DSS_EQUAL ) + 2, line.length() - 1  );
                }
            }

            /*
             * The last client entry is not followed by another "Container=" line,
             * so it must be compared here.
             */
            if ( hasPrevious && currUrl != null )
            {
                boolean match;
                if (isPrefix)
                {
                    match = matchUrlPrefix(url, currUrl);
                }
                else
                {
                    match = matchUrl(url, currUrl);
                }

                if (match)
                {
                    killClient( currUrl, currSid );
                }
            }
            return true;
        }
        catch ( java.io.IOException ioe )
        {
            log.error("doRemoves - admin on " + addr + ":" + port, ioe );
            return false;
        }
        finally
        {
            close();
        }
    }

    /**
     * Stops all RTSP sessions that match specified URL
     * @param url
     * @return true if Dss admin returned normally. False, we had a problem
     */
    protected boolean doRemoves( String url )
    {
        return doRemoves(url, false);
    }

    /**
     * Only missing info is raised as an IOException. RTSP failures while stopping one client are
     * logged and swallowed, so the scan continues.
     */
    protected void killClient( String currUrl, String currSid ) throws java.io.IOException
    {
        if (( currSid == null ) || ( currUrl == null ))
        {
            throw new java.io.IOException("killClient - internal error, incomplete info about clients");
        }
        else
        {
            log.debug("killClient - Killing " + currSid + " for " + currUrl );

            RTSPClient clnt = null;
            try
            {
                // Each client gets its own RTSP connection. The server-side session ID is set
                // before the stop, so the request targets that client's session.
                clnt = new RTSPClient( currUrl, DefaultTrackSelectors.getAllTracksSelector() );

                clnt.connect();
                clnt.setRtspSessionID( currSid );
                clnt.stopRTPstream();

                clnt.close();
            }
            catch ( java.io.IOException ioe )
            {
                log.error("killClient", ioe );

                try
                {
                    if ( clnt != null )
                    {
                        clnt.close();
                    }
                }
                catch ( Exception e )
                {
                    // nothing
                }
            }
            clnt = null;
        }
    }


    /**
     * Compares the URLs without the query string of the server URL, appending ".sdp" to each
     * when missing. Matches if the server URL ends with the user URL.
     */
    private static boolean matchUrl( String url1, String url2 )
    {
        int idx;
        if ((idx = url2.indexOf( '?' )) != -1)
        {
            url2 = url2.substring( 0, idx );
        }
        if (!url2.endsWith(".sdp"))
        {
            url2 = url2 + ".sdp";
        }
        if (!url1.endsWith( ".sdp" ))
        {
            url1 = url1 + ".sdp";
        }
        return url2.endsWith(url1);
    }

    /**
     * This will check if the url passed by the DSS server (without its query string) contains, anywhere in the
     * string, the url passed by the user.
     */
    private static boolean matchUrlPrefix( String userUrl, String serverUrl )
    {
        int idx;
        if ((idx = serverUrl.indexOf( '?' )) != -1)
        {
            serverUrl = serverUrl.substring( 0, idx );
        }
        return serverUrl.contains(userUrl);
    }

    /**
     * Acts only when exactly one argument is given. The result is not reported.
     */
    public static void main( String[] args )
    {
        if ( args.length == 1 )
        {
            removeAllSessionsWithUrl( args[0] );
        }
    }

    protected RTSPSessionRemover()
    {
    }

    /**
     * This will establish a connection with the RTSP server located
     * on the host.
     */
    protected void connect() throws java.io.IOException
    {
        // On failure the partly opened socket is closed and the fields are cleared before the
        // exception is rethrown.
        try
        {
            mySocket = new Socket( addr, port );
            mySocket.setSoTimeout( DSS_ADMIN_WAIT_TIME );

            os = new BufferedWriter(new OutputStreamWriter( mySocket.getOutputStream() ) );
            is = new BufferedReader(new InputStreamReader( mySocket.getInputStream() ) );
        }
        catch ( java.io.IOException ioe )
        {
            close();
            throw ioe;
        }
    }

    /**
     * Closes the socket and clears the stream references.
     */
    protected void close()
    {
        try
        {
            // Can be called when not connected. The fields are cleared even if closing the socket
            // throws.
            if( mySocket != null )
            {
                 mySocket.close();
            }
        }
        catch ( java.io.IOException ioe )
        {
            // nothing
        }
        finally
        {
            mySocket = null;
            os       = null;
            is       = null;
        }
    }

    /**
     * Valid only between connect() and close() within one doRemoves call.
     */
    private Socket mySocket;
    private BufferedWriter os;
    private BufferedReader is;
}
