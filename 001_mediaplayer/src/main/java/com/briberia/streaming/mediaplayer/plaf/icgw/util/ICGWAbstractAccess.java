package com.briberia.streaming.mediaplayer.plaf.icgw.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * NetAccess tool.
 */
public abstract class ICGWAbstractAccess {
    /**
     * Owns the socket and the reader thread; subclasses supply the XML handler and react to the
     * open and closed notifications.
     */
    private static final Logger log = Logger.getLogger(ICGWAbstractAccess.class);

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC CONSTANTS
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    public static int ICONTROL_GATEWAY_PORT = 13000;

    /** timeout on read */
    public static int SO_TIMEOUT_READ = 0;

    /**
     * Wrapped around the incoming stream so the gateway's run of top-level messages parses as a
     * single XML document.
     */
    public static final String XML_ROOT_HEADER = "<RcpGatwayAccess>\n";
    public static final String XML_ROOT_FOOTER = "</RcpGatwayAccess>\n";

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // PROTECTED DATA
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /** Is the RCP gateway device opened */
    protected boolean deviceOpened;

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // PROTECTED METHODS
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    protected abstract void notifyDeviceOpened();
    protected abstract void notifyDeviceClosed();

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /** IP address of the RCP gateway */
    private String ipAddr;

    /** RCP gateway's device id (vcp id of an adapter, for instance). */
    private String deviceId;

    /**
     * Constructs a new instance of ICGWAbstractAccess
     * @param ipAddr hostname/ip address of the RCP gateway.
     * @param deviceId vcp id of a device on RCP gateway host.
     */
    public ICGWAbstractAccess(String ipAddr, String deviceId) {
        // Both values must be non-null and non-empty; they become the socket host and the text of
        // openID and closeID.
        if (ipAddr == null || deviceId == null || ipAddr.length() == 0 || deviceId.length() == 0) {
            throw new IllegalArgumentException("Invalid arguments values");
        }
        this.ipAddr = ipAddr;
        this.deviceId = deviceId;
        // This class only ever sets the flag to false; setting it true is left to subclasses.
        this.deviceOpened = false;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE DATA
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /** Socket to the RCP gateway */
    private Socket so;

    /** input stream used to get RCP gateway incoming messages */
    private InputStream input;

    /** outputs stream used to send commands to the RCP gateway */
    private OutputStream output;

    /** My XML handler. */
    private DefaultHandler myXmlHandler;

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // PROTECTED METHODS
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the XML handler that will receive events from the parser.
     * @param xmlHandler
     */
    protected void setXMLHandler(DefaultHandler xmlHandler) {
        if (xmlHandler == null) {
            throw new IllegalArgumentException("Invalid arguments values");
        }
        myXmlHandler = xmlHandler;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Is connected to the RCP gateway?
     * @return true if connected
     */
    public boolean isConnected() {
        // Tells only whether a socket object is held, not whether the peer is still reachable;
        // close sets it back to null.
        return so != null;
    }

    /**
     * Is the RCP gateway device opened ?
     * @return true if opened
     */
    public boolean isDeviceOpened() {
        return deviceOpened;
    }

    /**
     * Sends the request opening the RCP gateway device.
     * @throws IOException Thrown when the request cannot be sent.
     */
    public void openDevice() throws IOException {
        send("<openID>" + deviceId + "</openID>\n");
    }

    /**
     * Close the RCP gateway device and disconnects the device from the RCP gateway.
     * @throws IOException
     */
    public void closeDevice() throws IOException {
        // The close request is written before the socket closes; if the write throws, close is not
        // reached.
        send("<closeID>" + deviceId + "</closeID>\n");
        close();
    }

    /**
     * Sends a command defined by the RCP gateway (open, close, set, get, etc.),
     * terminated by a newline.
     * @param cmd An RCP gateway command
     */
    public void sendCommand(String cmd) throws IOException {
        send(cmd + "\n");
    }

    /**
     * Connects to the RCP gateway and starts the thread parsing its incoming XML.
     * @throws IOException
     */
    public void connect() throws IOException {
        // A second connect without an intervening close is refused rather than replacing the first
        // socket.
        if (isConnected()) {
            throw new IllegalStateException("Already connected to a RCP gateway");
        }
        if (myXmlHandler == null) {
            throw new IllegalStateException("No XML Handler set");
        }

        log.info("connect - Connecting to " + ipAddr + ":" + ICONTROL_GATEWAY_PORT + "...");
        so = new Socket(ipAddr, ICONTROL_GATEWAY_PORT);
        // A value of 0 means reads block with no time limit, so the reader thread ends only at end
        // of stream or on a socket error.
        so.setSoTimeout(ICGWAbstractAccess.SO_TIMEOUT_READ);

        log.info("connect - Get output stream");
        output = so.getOutputStream();

        log.info("connect - Get input stream");
        input = so.getInputStream();

        final ByteArrayInputStream isHeader = new ByteArrayInputStream(XML_ROOT_HEADER.getBytes());
        final ByteArrayInputStream isFooter = new ByteArrayInputStream(XML_ROOT_FOOTER.getBytes());
        final Vector inputStreams = new Vector();
        inputStreams.add(isHeader); inputStreams.add(input); inputStreams.add(isFooter);

        // Header, socket data and footer are read in that order; the footer is reached only after
        // the socket reports end of stream, which closes the root element.
        final SequenceInputStream sis = new SequenceInputStream(inputStreams.elements());
        final String threadName = new StringBuffer().append("ICGWAbstractAccess Reader (iControl://").append(ipAddr).append("/").append(deviceId).append(")").toString();
        // Parsing runs on its own thread, so XML handler callbacks and notifyDeviceClosed arrive
        // on it, not on the thread that called connect.
        new Thread(threadName) {
            public void run() {
                try {
                    // Both a normal end of stream and any exception notify subclasses, so a
                    // dropped socket always reaches them.
                    parse(sis);
                    deviceOpened = false;
                    notifyDeviceClosed();
                } catch (Exception e) {
                    log.debug("connect.<Thread>.run - Exception during XML parsing", e);
                    notifyDeviceClosed();
                }
            }
        }.start();

        log.info("connect - Connection established");
    }

    /**
     * Closes the socket.
     */
    protected void close() {
        if (so != null) {
            try {
                so.close();
            } catch (Exception e) {
                log.warn("close", e);
            }
            // Cleared even if close throws, so isConnected turns false and connect may be called
            // again.
            so = null;

        }

        log.info("close - Connection closed");
    }

    /**
     * Sends a request for getting information of a component supported by the
     * RCP gateway. This method is a facility.
     * @param param
     * @throws IOException
     */
    public void sendGetCommand(String param) throws IOException {
        // For example "VLineGrabberLine" is sent as <getVLineGrabberLine/>.
        send("<get" + param + "/>\n");
    }

    /**
     * Sets the value of a parameter on a component supported by the RCP gateway.
     * This method is a facility.
     * @param param
     * @param value
     * @throws IOException
     */
    public void sendSetCommand(String param, String value) throws IOException {
        // For example "VLineGrabberRate" with "Fast" is sent as <setVLineGrabberRate>set
        // Fast</setVLineGrabberRate>.
        send("<set" + param + ">" + "set " + value + "</set" + param + ">\n");
    }

    // ////////////////////////////////////////////////////////////////////////
    // INTERNAL
    // ////////////////////////////////////////////////////////////////////////

    /** Send a command to the RCP gateway. */
    protected void send(String str) throws IOException {
        byte[] b = str.getBytes();
        send(b, 0, b.length);
    }

    /** Sends a command to the RCP gateway. */
    protected void send(byte[] buffer) throws IOException {
        send(buffer, 0, buffer.length);
    }

    protected void send(byte[] buffer, int off, int len) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("send - Sending: " + new String(buffer));
        }

        // Called before connect or after close, this throws IllegalStateException rather than
        // IOException.
        if (so == null || output == null) {
            throw new IllegalStateException("Not connected to RCP gateway");
        }

        output.write(buffer, off, len);
    }

    /**
     * Parses the incoming RCP gateway XML to findout the events.
     * @param inputStream XML flow.
     * @throws IOException
     * @throws SAXException
     */
    protected void parse(InputStream inputStream) throws IOException, SAXException {
        XMLReader xr = XMLReaderFactory.createXMLReader();

        // Do not resolve external entities from the network stream
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // If the parser rejects these features, parsing still goes ahead with its default
            // entity handling.
            log.debug("parse - Could not disable external entities", e);
        }

        xr.setContentHandler(myXmlHandler);
        // Blocks until the stream ends or an error occurs.
        xr.parse(new InputSource(inputStream));
    }
}
