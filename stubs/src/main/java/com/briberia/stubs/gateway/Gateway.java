package com.briberia.stubs.gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Stands in for the gateway that iControl://host/device URLs name (ICGWAbstractAccess,
 * AnalogScopeRAA, DigitalScopeRAA, VBIPushDataSourceRAA). Listens on 127.0.0.1 only.
 * <p>
 * Reads newline-terminated XML fragments and answers with bare XML elements:
 * &lt;openID&gt;dev&lt;/openID&gt; gives &lt;ack/&gt;; &lt;getX/&gt; gives &lt;X&gt;value&lt;/X&gt;
 * from the device's store; &lt;setX&gt;set v&lt;/setX&gt; stores v and echoes &lt;X&gt;v&lt;/X&gt;;
 * &lt;closeID&gt;dev&lt;/closeID&gt; closes the connection.
 * <p>
 * Given a caption text, every opened device is a VBI device: the gateway pushes, every 100 ms,
 * &lt;rawdata&gt;base64&lt;/rawdata&gt; holding the next 3 field-1 line-21 byte pairs (odd parity,
 * EIA-608, one pair a frame): a pop-on caption of the text (CC1), the XDS program name and
 * content advisory, then null pairs, over and over.
 * <p>
 * Usage: Gateway [port (13000)] [caption text]
 */
public class Gateway
{
    private static final Logger log = Logger.getLogger( Gateway.class );

    public static final int DEFAULT_PORT = 13000;

    private static final Pattern OPEN = Pattern.compile( "<openID>(.*)</openID>" );
    private static final Pattern CLOSE = Pattern.compile( "<closeID>(.*)</closeID>" );
    private static final Pattern GET = Pattern.compile( "<get(\\w+)\\s*/>" );
    private static final Pattern SET = Pattern.compile( "<set(\\w+)>set (.*)</set\\1>" );

    /** pairs pushed in one rawdata element (3 frames of 100 ms at 30 frames/s) */
    private static final int PAIRS_PER_PUSH = 3;

    private ServerSocket m_Server;
    private String m_Caption;
    /** device id -> (parameter -> value), kept across connections */
    private Map m_Devices = new HashMap();

    public Gateway( int port, String caption ) throws IOException
    {
        m_Server = new ServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) );
        m_Caption = caption;
    }

    public int getPort()
    {
        return m_Server.getLocalPort();
    }

    /** @return the value the device holds for the parameter, or null (also for a device never opened) */
    public synchronized String getValue( String deviceId, String param )
    {
        Map store = (Map) m_Devices.get( deviceId );
        return store != null ? (String) store.get( param ) : null;
    }

    /** Accepts connections on a daemon thread. */
    public void start()
    {
        Thread t = new Thread( "Gateway accept :" + getPort() )
        {
            public void run()
            {
                while (!m_Server.isClosed())
                {
                    try
                    {
                        final Socket so = m_Server.accept();
                        Thread c = new Thread( "Gateway connection " + so.getPort() )
                        {
                            public void run()
                            {
                                serve( so );
                            }
                        };
                        c.setDaemon( true );
                        c.start();
                    }
                    catch (IOException e)
                    {
                        if (!m_Server.isClosed())
                        {
                            log.warn( "accept", e );
                        }
                    }
                }
            }
        };
        t.setDaemon( true );
        t.start();
    }

    public void stop()
    {
        try
        {
            m_Server.close();
        }
        catch (IOException e)
        {
            log.warn( "stop", e );
        }
    }

    /** Power-on state of a device: the line grabber the scope viewers drive. */
    private Map getStore( String deviceId )
    {
        Map store = (Map) m_Devices.get( deviceId );
        if (store == null)
        {
            store = new HashMap();
            store.put( "VLineGrabberEnable", "OFF" );
            store.put( "VLineGrabberLine", "21" );
            store.put( "VLineGrabberField", "Field1" );
            store.put( "VLineGrabberRate", "Fast" );
            m_Devices.put( deviceId, store );
        }
        return store;
    }

    private void serve( Socket so )
    {
        String device = null;
        Thread pusher = null;
        try
        {
            BufferedReader in = new BufferedReader( new InputStreamReader( so.getInputStream(), "UTF-8" ) );
            final OutputStream out = so.getOutputStream();
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                log.info( "RX " + line );
                Matcher m;
                if ((m = OPEN.matcher( line )).matches())
                {
                    device = m.group( 1 );
                    synchronized (this)
                    {
                        getStore( device );
                    }
                    send( out, "<ack/>" );
                    if (m_Caption != null && pusher == null)
                    {
                        pusher = startPusher( out, device );
                    }
                }
                else if ((m = CLOSE.matcher( line )).matches())
                {
                    break;
                }
                else if (device == null)
                {
                    log.warn( "No device open, ignored: " + line );
                }
                else if ((m = GET.matcher( line )).matches())
                {
                    String value;
                    synchronized (this)
                    {
                        value = (String) getStore( device ).get( m.group( 1 ) );
                    }
                    send( out, element( m.group( 1 ), value ) );
                }
                else if ((m = SET.matcher( line )).matches())
                {
                    synchronized (this)
                    {
                        getStore( device ).put( m.group( 1 ), m.group( 2 ) );
                    }
                    send( out, element( m.group( 1 ), m.group( 2 ) ) );
                }
                else
                {
                    log.warn( "Unknown command: " + line );
                }
            }
        }
        catch (IOException e)
        {
            log.debug( "serve", e );
        }
        finally
        {
            if (pusher != null)
            {
                pusher.interrupt();
            }
            try
            {
                so.close();
            }
            catch (IOException e)
            {
            }
            log.info( "Connection closed (" + device + ")" );
        }
    }

    private Thread startPusher( final OutputStream out, String device )
    {
        final byte[] data = line21( m_Caption );
        Thread t = new Thread( "Gateway VBI " + device )
        {
            public void run()
            {
                int pos = 0;
                byte[] chunk = new byte[PAIRS_PER_PUSH * 2];
                try
                {
                    while (!isInterrupted())
                    {
                        for (int i = 0; i < chunk.length; i++)
                        {
                            chunk[i] = data[pos];
                            pos = (pos + 1) % data.length;
                        }
                        send( out, "<rawdata>" + java.util.Base64.getEncoder().encodeToString( chunk ) + "</rawdata>" );
                        Thread.sleep( 100 );
                    }
                }
                catch (Exception e)
                {
                    log.debug( "VBI push ended: " + e );
                }
            }
        };
        t.setDaemon( true );
        t.start();
        return t;
    }

    private static void send( OutputStream out, String msg ) throws IOException
    {
        synchronized (out)
        {
            out.write( (msg + "\n").getBytes( "UTF-8" ) );
            out.flush();
        }
    }

    private static String element( String name, String value )
    {
        if (value == null)
        {
            return "<" + name + "/>";
        }
        value = value.replaceAll( "&", "&amp;" ).replaceAll( "<", "&lt;" );
        return "<" + name + ">" + value + "</" + name + ">";
    }

    /** The program name sent as XDS after each caption. */
    public static final String XDS_NAME = "STAND-IN NEWS";
    /** The content advisory sent after it: 0x48 is US TV, 0x64 is TV-PG (4) with violence (0x20). */
    private static final String XDS_RATING = "\u0048\u0064";

    /** The cycle of a caption: the text word-wrapped to 32 columns and up to 4 rows, 5 s of frames. */
    static byte[] line21( String text )
    {
        java.util.List rows = new java.util.ArrayList();
        String row = "";
        String[] words = text.trim().split( "\\s+" );
        for (int i = 0; i < words.length; i++)
        {
            String w = words[i].length() > 32 ? words[i].substring( 0, 32 ) : words[i];
            if (row.length() > 0 && row.length() + 1 + w.length() > 32)
            {
                rows.add( row );
                row = "";
            }
            row = row.length() == 0 ? w : row + " " + w;
        }
        rows.add( row );
        while (rows.size() > 4)
        {
            rows.remove( 0 );
        }
        return line21( (String[]) rows.toArray( new String[rows.size()] ), false, 150 );
    }

    /**
     * The line-21 pairs of one cycle: the rows (32 columns at most) ending on row 15, at column 0
     * or centred, as pop-on (RCL, ENM, PAC + text per row, EOC; control codes doubled); then the
     * current-class XDS packets of the program name and the content advisory; then null pairs up
     * to the given number of pairs and a multiple of 3.
     */
    public static byte[] line21( String[] rows, boolean centre, int pairs )
    {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        pair( b, 0x14, 0x20, true );    // RCL, resume caption loading
        pair( b, 0x14, 0x2E, true );    // ENM, erase non-displayed memory
        for (int r = 0; r < rows.length; r++)
        {
            String s = rows[r].length() > 32 ? rows[r].substring( 0, 32 ) : rows[r];
            // PAC, white: rows 12..15 are 0x13 0x40, 0x13 0x60, 0x14 0x40, 0x14 0x60; 0x10 | n << 1 indents 4n columns
            int rowNo = 16 - rows.length + r;
            int indent = centre ? 0x10 | ((32 - s.length()) / 8) << 1 : 0;
            pair( b, rowNo <= 13 ? 0x13 : 0x14, ((rowNo % 2 == 0) ? 0x40 : 0x60) | indent, true );
            chars( b, s );
        }
        pair( b, 0x14, 0x2F, true );    // EOC, end of caption: shows it
        xds( b, 0x03, XDS_NAME );
        xds( b, 0x05, XDS_RATING );
        while (b.size() < pairs * 2 || b.size() % 6 != 0)
        {
            pair( b, 0, 0, false );
        }
        return b.toByteArray();
    }

    /**
     * A current-class XDS packet: start code 0x01 and the type, the data, end code 0x0F and the
     * checksum that makes them all sum to 0 modulo 128. XDS codes are sent once.
     */
    private static void xds( java.io.ByteArrayOutputStream b, int type, String data )
    {
        pair( b, 0x01, type, false );
        int sum = 0x01 + type + 0x0F + chars( b, data );
        pair( b, 0x0F, -sum & 0x7F, false );
    }

    /** Writes the 7-bit codes of the text two a pair (a null fills the last) and returns their sum. */
    private static int chars( java.io.ByteArrayOutputStream b, String s )
    {
        int sum = 0;
        for (int i = 0; i < s.length(); i += 2)
        {
            int c1 = s.charAt( i ) & 0x7F, c2 = i + 1 < s.length() ? s.charAt( i + 1 ) & 0x7F : 0;
            pair( b, c1, c2, false );
            sum += c1 + c2;
        }
        return sum;
    }

    private static void pair( java.io.ByteArrayOutputStream b, int b1, int b2, boolean twice )
    {
        for (int n = twice ? 2 : 1; n > 0; n--)
        {
            b.write( parity( b1 ) );
            b.write( parity( b2 ) );
        }
    }

    /** Sets bit 7 so the byte has an odd number of 1 bits. */
    static int parity( int c )
    {
        return (Integer.bitCount( c & 0x7F ) % 2 == 0) ? (c & 0x7F) | 0x80 : c & 0x7F;
    }

    public static void main( String[] args ) throws Exception
    {
        BasicConfigurator.configure();
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : DEFAULT_PORT;
        String caption = null;
        if (args.length > 1)
        {
            StringBuffer sb = new StringBuffer( args[1] );
            for (int i = 2; i < args.length; i++)
            {
                sb.append( ' ' ).append( args[i] );
            }
            caption = sb.toString();
        }
        Gateway g = new Gateway( port, caption );
        log.info( "Gateway listening on 127.0.0.1:" + g.getPort() + (caption != null ? ", caption \"" + caption + "\"" : "") );
        g.start();
        Thread.currentThread().join();
    }
}
