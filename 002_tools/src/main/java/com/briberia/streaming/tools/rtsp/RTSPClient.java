package com.briberia.streaming.tools.rtsp;

import com.briberia.icontrol.tools.ConsoleChannel;
import com.briberia.streaming.tools.SdpFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.apache.log4j.Logger;

/*
 * RTSPClient: handles RTSP specific tasks
 */
public class RTSPClient
{
    private static final Logger logger = Logger.getLogger( RTSPClient.class );

    private ConsoleChannel log = new ConsoleChannel( logger );

    private TrackSelector selector;

    /**
     * Event handler, monitor component
     * @param EventType   Event type
     * @param in_obj      Optional object, Instance of the event source
     * @param in_trw      Optional trowable object
     */
    public void onConsoleEvent( int EventType, Object in_obj, Throwable in_trw )
    {
        // Does nothing
    }


    public void addConsoleListener( ConsoleChannel.ConsoleChannelListener in_Listener )
    {
        log.addConsoleListener( in_Listener );
    }


    public void removeConsoleListener( ConsoleChannel.ConsoleChannelListener in_Listener )
    {
        log.removeConsoleListener( in_Listener );
    }


    public RTSPClient( String sURL )
        throws MalformedURLException
    {
        this( sURL, DefaultTrackSelectors.getAllTracksSelector() );
    }


    public RTSPClient( String inURL, TrackSelector inSelector )
        throws MalformedURLException
    {
        if (inURL.startsWith( "tcp://" ))
        {
            isUsingTCP = true;
            String realURL = inURL.substring( 3 );  // convert into an rtsp path
            sURL = "rtsp" + realURL;
        }
        else if (inURL.startsWith( "rtsp://" ))
        {
            sURL = inURL;
        }
        else
        {
            throw new MalformedURLException( "Invalid RTSP request: " + inURL );
        }

        if (inSelector == null)
            throw new IllegalArgumentException( "TrackSelector not specified" );

        selector = inSelector;

        // init RTSP vars here
        numSession = null;

        sdpFile = null;

        serverID = null;

        clientState = RTSP_CLIENT_STATE_INIT;
    }


    // get server ID
    public String getServerID()
    {
        return serverID;
    }


    /** Return the RTSP session ID that has been assigned to the RTSP session.
     */
    public String getRtspSessionID()
    {
        return numSession;
    }


    /** Get the contents of the SDP file associated to the RTSP session. */
    public String getContentSDP()
    {
        // Valid only between initRTPstream and anything that clears the SDP (stopRTPstream,
        // setRtspSessionID).
        return sdpFile.getContent();
    }


    /** Get the SDP file associated to the RTSP session. */
    public SdpFile getSdpFile()
    {
        return sdpFile;
    }


    /** Get the URL of the RTSP client */
    public String getURL()
    {
        return sURL;
    }


    /** Get the selected tracks.
     *  @returns The tracks chosen by the selector.
     */
    public TrackInfo[] getSelectedTracks()
    {
        return selectedTracks;
    }

    public void setRtspSessionID( String id )
    {
        this.numSession = id;
        
        // Taking on a session ID drops the tracks and the SDP, so initRTPstream must run again
        // before startRTPstream.
        this.clearTrackInfo();
    }


    /**
     * Connects to an RTSP server and retrieves its server ID.
     */
    public void connect()
        throws IOException
    {
        // Only CONNECTED returns early. After close the state is CLOSED, so connect opens a new
        // socket.
        if (clientState == RTSP_CLIENT_STATE_CONNECTED)
        {
            return;
        }

        // on test 7 premiers caracteres (rtsp://)
        String substr7ofURL = sURL.substring( 7 );

        URL tmp = new URL( "http://" + substr7ofURL );
        int rtsp_port = tmp.getPort();

        if (rtsp_port == -1)
            rtsp_port = DefaultRTSPport;

        String ipAddrString = substr7ofURL.substring( 0, substr7ofURL.indexOf( '/' ) );
        String[] ipAddrElement = ipAddrString.split( "\\." );

        if (ipAddrElement[3].indexOf( ':' ) != -1)
            ipAddrElement[3] = ipAddrElement[3].substring( 0, ipAddrElement[3].indexOf( ':' ) );

        // the variables included in the address (but not the port)
        byte[] ipAddr = new byte[4];
        // The host must be a dotted IPv4 literal followed by a '/'. Octets above 127 wrap when
        // cast, e.g. 200 becomes -56, but getByAddress uses only the bit pattern, so the address
        // stays the same.
        ipAddr[0] = (byte) Integer.parseInt( ipAddrElement[0] );
        ipAddr[1] = (byte) Integer.parseInt( ipAddrElement[1] );
        ipAddr[2] = (byte) Integer.parseInt( ipAddrElement[2] );
        ipAddr[3] = (byte) Integer.parseInt( ipAddrElement[3] );

        InetAddress serverIP = InetAddress.getByAddress( ipAddr );

        // Optionally use the connecting constructor instead of connect() with a timeout.
        if (Boolean.getBoolean( "RTSPClient.useOldSocketCtor" ) == true)
        {
            // connect to the remote peer -- note that if this connection
            // attempt "times out", it can cause a long delay
            rtspSocket = new Socket( serverIP, rtsp_port );
        }
        else
        {
            rtspSocket = new Socket();

            // initialiser la socket
            try
            {
                if (isUsingTCP)
                {
                    // set before connecting so the value applies to the connection
                    rtspSocket.setReceiveBufferSize( 1024 * 1024 );
                }

                int connectTimeout = Integer.getInteger( "RTSPClient.connectTimeout", 2000 ).intValue();

                rtspSocket.connect( new InetSocketAddress( serverIP, rtsp_port ), connectTimeout );

                InetAddress local = rtspSocket.getLocalAddress();

                // publish the client's local address as a system property
                System.setProperty( "java.rtsp.server.hostname", local.getHostAddress() );
            }
            catch (IOException e)
            {
                // The socket is closed before rethrowing so a failed connect does not leave it
                // open.
                rtspSocket.close();

                throw e;
            }
        }


        is = new BufferedReader( new InputStreamReader( rtspSocket.getInputStream() ) );

        // on initialise la sequence des requetes
        numSeq = 0;

        // on n'initialise le server ID qu'une fois obtenu par initServerID
        if (serverID == null)
        {
            try
            {
                serverID = this.initServerID();
            }
            catch (IOException e)
            {
                rtspSocket.close();

                throw e;
            }
        }

        clientState = RTSP_CLIENT_STATE_CONNECTED;
    }


    /*
     * Sends OPTIONS to the RTSP server and gets the Server ID
     */
    public String initServerID() throws IOException
    {
        String servRes = null;
        String serverName = null; // initialise nom du serveur
        String msg;

        String ConstOptions = "OPTIONS ";

        msg = ConstOptions + sURL + ConstRtspVersion + ConstCSeq + numSeq + "\r\n" + ConstUserAgent + "\r\n\r\n";

        if (!this.sendMessage( msg ))
            throw new IOException( "Cannot send RTSP request" );

        // lire reponse RTSP
        try
        {
            logger.debug( "initServerID -> Reading answer" );
            servRes = this.readLine( TIMEOUT_SR );
            logger.debug( "initServerID - SR > " + servRes );
        }
        catch (IOException e)
        {
            // ** NOTE **
            // Most likely, a timeout occured receiving data up from the 
            // network.  Just eat it for now, but we might want to 
            // distinguish between I/O errors and cases where a RTSP 'host' isn't 
            // listening ex:: use of the wrong protocol.
            logger.debug( "RTSPClientFactory.createClient -> Failed to connect, invalid protocol" );

            throw new RTSPErrorException( "Not connected to RTSP server" );
        }

        // recherche le nom du serveur dans la reponse
        try
        {
            if (!servRes.equals( RTSPClient.ConstRtspServerOk ))
            {
                throw new RTSPErrorException( servRes );
            }

            while (!(servRes = this.readLine( TIMEOUT_SR )).equals( "" ))
            {
                logger.debug( "initServerID - SR > " + servRes );

                String lowerCase = servRes.toLowerCase();

                if (lowerCase.startsWith( "server:" ))
                {
                    if (lowerCase.length() >= 11)
                        serverName = lowerCase.substring( 8, 11 );
                }
            }
        }
        catch (IOException e)
        {
            // ** NOTE **
            // Most likely, a timeout occured receiving data up from the 
            // network.  Just eat it for now, but we might want to 
            // distinguish between I/O errors and cases where a RTSP 'host' isn't 
            // listening ex:: use of the wrong protocol.
            throw new RTSPErrorException( "Not connected to RTSP server" );
        }

        if (serverName == null)
            serverName = "Unknown";

        logger.debug( "initServerID -> SERVER ID: " + serverName );

        return serverName;
    }


    public void initRTPstream()
        throws IOException
    {
        String msg;
        String ConstDescribe = "DESCRIBE ";
        String ConstAcceptSDP = "Accept: application/sdp\r\n";

        if (clientState != RTSP_CLIENT_STATE_CONNECTED)
            throw new RTSPErrorException( "Not connected to RTSP server" );

        numSeq++;

        boolean DEBUG = log.isDebugEnabled();

        if (DEBUG)
            log.debug( "initRTPstream - DESCRIBE" );

        msg = ConstDescribe + sURL + ConstRtspVersion + ConstCSeq + numSeq + "\r\n" + ConstAcceptSDP + ConstUserAgent + "\r\n\r\n";

        if (!this.sendMessage( msg ))
            throw new IOException( "Cannot send RTSP request" );

        // lire reponse RTSP
        String servRes = this.readLine( TIMEOUT_SR );

        if (DEBUG)
            log.debug( "initRTPstream - SR > " + servRes );

        if (!servRes.equals( RTSPClient.ConstRtspServerOk ))
        {
            throw new RTSPErrorException( servRes );
        }

        int contLen = 0;  // Content-Length field

        while (!(servRes = this.readLine( TIMEOUT_SR )).equals( "" ))
        {
            if (DEBUG)
                log.debug( "initRTPstream - SR > " + servRes );

            String lowerCase = servRes.toLowerCase();

            // extraire la longueur du fichier SDP.
            if (lowerCase.startsWith( ConstContentLength ))
            {
                // The match is case-insensitive but needs exactly one space after the colon. A
                // non-numeric value throws NumberFormatException.
                contLen = Integer.parseInt( lowerCase.substring( ConstContentLength.length() ) );
            }
        }

        if (contLen == 0)
        {
            throw new RTSPErrorException( "SDP file size unknown" );
        }

        // Read, parse and write SDP data
        sdpFile = new SdpFile( is, contLen, rtspSocket.getLocalAddress() );

        TrackInfo[] allTracks = sdpFile.getTrackInfo();

        // Select
        boolean[] selection = new boolean[allTracks.length];

        // Every entry starts as false, so tracks the selector leaves alone are dropped.
        selector.select( allTracks, selection );

        int selected = 0;
        for (int i = 0; i < selection.length; i++)
        {
            if (selection[i])
                selected++;
        }

        if (selected == 0)
        {
            throw new RTSPErrorException( "TrackSelector didn't select any track" );
        }

        // TCP is used only for mp2t.
        if (isUsingTCP)
        {
            // Only the first track of the SDP is checked, whichever tracks were selected.
            if (allTracks[0].codec.equalsIgnoreCase( "mp2t" ) == false)
            {
                throw new RTSPErrorException( "TCP mode is not supported for this type of stream source" );
            }
        }

        // Reconstruct selection
        selectedTracks = new TrackInfo[selected];

        selected = 0;
        // Selected tracks keep their SDP order.
        for (int i = 0; i < selection.length; i++)
        {
            if (selection[i])
            {
                selectedTracks[selected] = allTracks[i];
                selected++;
            }
        }
    }


    public void startRTPstream()
        throws IOException
    {
        String msg;

        boolean DEBUG = log.isDebugEnabled();

        if (DEBUG)
            log.debug( "startRTPstream - SETUP" );

        // Start all the selected tracks
        if (selectedTracks == null)
            throw new RTSPErrorException( "startRTPstream - no selected tracks found" );

        for (int i = 0; i < selectedTracks.length; i++)
        {
            numSeq++;

            if (DEBUG)
                log.debug( "startRTPstream - Track " + selectedTracks[i].getTrackID() );

            if (isUsingTCP)
            {
                // interleaved channels: two per track
                msg = "SETUP " + sURL + "/" + sdpFile.getTrackFormat() + selectedTracks[i].getTrackID() + ConstRtspVersion + ConstCSeq + numSeq + "\r\n" + "Transport: RTP/AVP/TCP;unicast;interleaved=" +
                        (i * 2) + "-" + ((i + 1) * 2 - 1) + "\r\n" + (i == 0 ? "" : ConstSession + numSession + "\r\n") + ConstUserAgent + "\r\n\r\n";
            }
            else
            {
                // Only the first UDP SETUP is sent without a Session header. Later ones reuse the
                // ID returned by an earlier reply. TCP mode follows the same rule.
                if (i == 0) // no session ID yet for the first track
                {
                    // The client offers localPort and localPort+1, so setListenningPort must have
                    // been called for every selected track before this point.
                    msg = "SETUP " + sURL + "/" + sdpFile.getTrackFormat() + selectedTracks[i].getTrackID() + ConstRtspVersion + ConstCSeq + numSeq + "\r\n" + "Transport: RTP/AVP;unicast;client_port=" + selectedTracks[i].localPort + "-" +
                            (selectedTracks[i].localPort + 1) + "\r\n" + ConstUserAgent + "\r\n\r\n";
                }
                else
                {
                    msg = "SETUP " + sURL + "/" + sdpFile.getTrackFormat() + selectedTracks[i].getTrackID() + ConstRtspVersion + ConstCSeq + numSeq + "\r\n" + "Transport: RTP/AVP;unicast;client_port=" + selectedTracks[i].localPort + "-" +
                            (selectedTracks[i].localPort + 1) + "\r\n" + ConstSession + numSession + "\r\n" + ConstUserAgent + "\r\n\r\n";
                }
            }

            if (!this.sendMessage( msg ))
                throw new IOException( "Cannot send RTSP request" );

            // read RTSP response
            String servRes = this.readLine( TIMEOUT_SR );

            if (DEBUG)
                log.debug( "startRTPstream - SR > " + servRes );

            if (!servRes.equals( RTSPClient.ConstRtspServerOk ))
            {
                throw new RTSPErrorException( "Server NOK: " + servRes );
            }

            while (!(servRes = this.readLine( TIMEOUT_SR )).equals( "" ))
            {
                // Read additionnal information
                // such as "Session: 123548723"

                if (DEBUG)
                    log.debug( "startRTPstream - SR > " + servRes );

                if (servRes.startsWith( ConstSession ))
                {
                    // Everything after "Session: " is kept, so "Session: 1234;timeout=60" is
                    // stored as "1234;timeout=60" and echoed back unchanged in later requests.
                    this.numSession = servRes.substring( ConstSession.length() );
                }
                // Extract the target server port to use
                else if (servRes.startsWith( ConstTransport ))
                {
                    // ConstServerPort = "server_port="
                    int ib = servRes.indexOf( ConstServerPort );

                    int port = 0;

                    if (ib != -1)
                    {
                        // The port is the run of digits after "server_port=":
                        // "server_port=6970-6971" gives 6970. A Transport line without server_port
                        // stores 0.
                        ib += ConstServerPort.length();    // skip over tag!
                        int ie = ib;
                        while (ie < servRes.length() && Character.isDigit( servRes.charAt( ie ) ))
                            ie++;
                        String sp = servRes.substring( ib, ie );

                        if (DEBUG)
                            log.debug( "startRTPstream - server port is " + sp );

                        port = Integer.parseInt( sp );
                    }

                    selectedTracks[i].serverPort = port;
                }
            }
        }

        // A successful SETUP sequence always ends with PLAY.
        this.playRTPstream();
    }


    // ask the Server to stop the RTP stream
    public void stopRTPstream()
        throws IOException
    {
        if (clientState != RTSP_CLIENT_STATE_CONNECTED)
            throw new RTSPErrorException( "Not connected to RTSP server" );

        if (numSession == null)
        {
            throw new RTSPErrorException( "No RTP session ID" );
        }

        // build message block
        String ConstTeardown = "TEARDOWN ";
        String msg;

        numSeq++;   // increment seq numb.

        log.info( "stopRTPstream - TEARDOWN" );

        msg = ConstTeardown + sURL + ConstRtspVersion + ConstCSeq + numSeq + "\r\n" + ConstSession + numSession + "\r\n" + ConstUserAgent + "\r\n\r\n";

        if (!this.sendMessage( msg ))
            throw new IOException( "Cannot send RTSP request" );

        // In TCP mode the TEARDOWN reply is not read. In both modes the track info is cleared
        // afterwards, while the session ID is kept.
        if (!isUsingTCP)
        {
            // read RTSP response
            String servRes = this.readLine( TIMEOUT_SR );

            log.debug( "stopRTPstream - SR > " + servRes );

            if (!servRes.equals( RTSPClient.ConstRtspServerOk ))
            {
                throw new RTSPErrorException( "Server NOK: " + servRes );
            }

            while (!(servRes = this.readLine( TIMEOUT_SR )).equals( "" ))
            {
                log.debug( "stopRTPstream - SR > " + servRes );
            }
        }

        this.clearTrackInfo();
    }

    // send PLAY command to server
    public void playRTPstream()
        throws IOException
    {
        String msg;

        if (clientState != RTSP_CLIENT_STATE_CONNECTED)
            throw new RTSPErrorException( "Not connected to RTSP server" );

        if (numSession == null)
        {
            throw new RTSPErrorException( "No RTP session ID" );
        }

        // build PLAY message block
        String ConstPlay = "PLAY ";
        // The range starts at 0 and is open-ended.
        String ConstRange = "Range: npt=0.000-\r\n";

        numSeq++;   // increment seq numb.

        boolean DEBUG = log.isDebugEnabled();

        if (DEBUG)
            log.debug( "playRTPstream - PLAY" );

        msg = ConstPlay + sURL + ConstRtspVersion + ConstCSeq + numSeq + "\r\n" + ConstSession + numSession + "\r\n" + ConstRange + ConstUserAgent + "\r\n\r\n";

        if (!this.sendMessage( msg ))
            throw new IOException( "Cannot send RTSP request" );

        if (DEBUG)
        {
            log.debug( "playRTPstream - Done sending RTSP command" );
        }

        // read RTSP response
        // readLine throws if nobody breathes for TIMEOUT_SR ms
        String servRes = this.readLine( TIMEOUT_SR );

        if (DEBUG)
            log.debug( "playRTPstream - SR > " + servRes );

        if (!servRes.equals( RTSPClient.ConstRtspServerOk ))
        {
            // A refused PLAY raises RTSPSessionLostException rather than RTSPErrorException.
            throw new RTSPSessionLostException( "Server NOK: " + servRes );
        }

        // We read until an empty line, just in case...
        while ((servRes = this.readLine( TIMEOUT_SR )).length() > 0)
        {
            if (DEBUG)
                log.debug( "playRTPstream - SR > " + servRes );
        }

        if (DEBUG)
            log.debug( "playRTPstream - Done receiving from server" );
    }


    // pause server
    public void pauseRTPstream()
        throws IOException
    {
        String msg;

        if (clientState != RTSP_CLIENT_STATE_CONNECTED)
            throw new RTSPErrorException( "Not connected to RTSP server" );

        if (numSession == null)
            throw new RTSPErrorException( "No RTP session ID" );

        // build PAUSE message block
        String ConstPlay = "PAUSE ";

        numSeq++;

        msg = ConstPlay + sURL + ConstRtspVersion + ConstCSeq + numSeq + "\r\n" + ConstSession + numSession + "\r\n" + ConstUserAgent + "\r\n\r\n";

        log.debug( "pauseRTPstream - PAUSE" );

        if (!this.sendMessage( msg ))
            throw new IOException( "Cannot send RTSP request" );

        log.debug( "pauseRTPstream - Done sending RTSP command" );

        String servRes = this.readLine( TIMEOUT_SR );

        log.debug( "pauseRTPstream - SR > " + servRes );

        if (!servRes.equals( RTSPClient.ConstRtspServerOk ))
        {
            throw new RTSPSessionLostException( "Server NOK: " + servRes );
        }

        // We read until an empty line, just in case...
        while (!(servRes = this.readLine( TIMEOUT_SR )).equals( "" ))
        {
            log.debug( "pauseRTPstream - SR > " + servRes );
        }

        log.debug( "pauseRTPstream - Done receiving from server" );
    }

    /**
     * Closes this connection.
     */
    public synchronized void close()
        throws IOException
    {
        // A second call does nothing more, because both fields are nulled.
        if (is != null)
        {
            is.close();
            is = null;
        }

        if (rtspSocket != null)
        {
            rtspSocket.close();
            rtspSocket = null;
        }

        clientState = RTSP_CLIENT_STATE_CLOSED;

        logger.debug( "RTSPClient.close" );
    }

    /** Returns the class name followed by the RTSP session ID.
     *
     * @return a <code>String</code> value
     */
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        result.append( this.getClass().getName() );
        result.append( '[' );
        // A client without a session prints "[null]".
        result.append( numSession );
        result.append( ']' );

        return result.toString();
    }


    public void setListenningPort( int index, int listenningPort )
    {
        // The index is a position in the selected tracks, not in the SDP, and is valid only after
        // initRTPstream.
        selectedTracks[index].localPort = listenningPort;
    }

    
    /*
     * Tools
     */
    private String readLine( int timeout )
        throws IOException
    {
        // set timeout specified (seuil).
        rtspSocket.setSoTimeout( timeout );

        String line = is.readLine();
        if (line == null)
            throw new IOException( "Connection closed by RTSP server" );
        return line;
    }


    private void clearTrackInfo()
    {
        selectedTracks = null;
        sdpFile = null;
    }

    public static void setRtspTimeout( int timeout )
    {
        // The timeout is static and shared by all clients.
        TIMEOUT_SR = timeout;
    }

    public boolean sendMessage( String message )
    {
        boolean success = false;

        try
        {
            OutputStream out = rtspSocket.getOutputStream();

            logger.debug( "RTSPClient.sendData ->\n" + message );

            // getBytes uses the platform default charset.
            out.write( message.getBytes() );
            out.flush();

            success = true;
        }
        catch (IOException e)
        {
            // failure is reported through the return value
        }

        return success;
    }
    

    public Socket getTcpSocket()
    {
        // This is the control socket, which is null after close.
        return this.rtspSocket;
    }


    private Socket rtspSocket = null;        // Communication socket to the server -- RTSP port
    private BufferedReader is = null;        // Input stream associated with the socket
    private int numSeq;                        // Sequence number of RTSP messages within the session
    private String sURL;                    // Session URL
    private String numSession;                // ID session, given by server
    private String serverID;                // ID of the server for particular extensions
    private int clientState;                // state of the client
    private TrackInfo[] selectedTracks;        // Track(s) selected
    private SdpFile sdpFile;                // SDP (session) info
    private boolean isUsingTCP = false;     // communication socket is TCP (not UDP)


    private static final String ConstRtspServerOk = "RTSP/1.0 200 OK";

    /**
     * The leading space and trailing CRLF complete the request line "METHOD url RTSP/1.0".
     */
    private static final String ConstRtspVersion = " RTSP/1.0\r\n";
    private static final String ConstCSeq = "CSeq: ";

    /**
     * No CRLF here: each message appends "\r\n\r\n", which ends this header and adds the blank
     * line that closes the request.
     */
    private static final String ConstUserAgent = "User-Agent: Examplecorp RTSP client";
    /**
     * Lower case because it is compared with lowercased header lines.
     */
    private static final String ConstContentLength = "content-length: ";

    //Transport information
    private static final String ConstTransport = "Transport: ";
    private static final String ConstSession = "Session: ";
    private static final String ConstServerPort = "server_port=";

    private static final int DefaultRTSPport = 554;    // Default RTSPport

    // states
    private static final int RTSP_CLIENT_STATE_INIT = 0;
    private static final int RTSP_CLIENT_STATE_CONNECTED = 1;
    private static final int RTSP_CLIENT_STATE_CLOSED = 2;

    /**
     * Shared by all instances, in ms.
     */
    private static int TIMEOUT_SR = 5000;  // ** Valeur par defaut, en ms **
    

}
