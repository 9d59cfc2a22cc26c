/*
 * Holds one SDP track and prints it for logs. The full constructor is the only one that sets
 * fields, and the two shorter ones pass null for both hosts (and for the attributes in the
 * shortest), so getters and toString must cope with those nulls. codec and both ports are public
 * and can be written directly, which is how the ports are filled in after construction.
 */
package com.briberia.streaming.tools.rtsp;

import java.net.InetAddress;

/**
 * One m= section of an SDP: media, codec, track id, the a= attributes (without "a=") and the
 * addresses. localPort is set by the client before SETUP, serverPort from the SETUP reply.
 */
public class TrackInfo
{
    /**
     * Public, unlike media and trackID, so callers may overwrite it; getCodec returns whatever was
     * stored last.
     */
    public String codec;
    public int localPort;
    public int serverPort;

    private String media;
    private String trackID;
    /**
     * May be null; hasAttribute and toString both check for that before looping.
     */
    private String[] attributes;
    private InetAddress localHost;
    private InetAddress serverHost;
    private int payloadNumber;

    public TrackInfo(String media, String codec, String trackID, String[] attrs, InetAddress localHost, int localPort,
            InetAddress serverHost, int serverPort, int payloadNumber)
    {
        this.media = media;
        this.codec = codec;
        this.trackID = trackID;
        this.attributes = attrs;
        this.localHost = localHost;
        this.localPort = localPort;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.payloadNumber = payloadNumber;
    }

    public TrackInfo(String media, String codec, String trackID, String[] attrs, int localPort, int serverPort, int payloadNumber)
    {
        // Hosts stay null, so toString prints them as "null".
        this(media, codec, trackID, attrs, null, localPort, null, serverPort, payloadNumber);
    }

    public TrackInfo(String media, String codec, String trackID, int localPort, int serverPort, int payloadNumber)
    {
        this(media, codec, trackID, null, null, localPort, null, serverPort, payloadNumber);
    }

    public String getMedia()
    {
        return media;
    }

    public String getCodec()
    {
        return codec;
    }

    public String getTrackID()
    {
        return trackID;
    }

    /**
     * @return the a= attributes without "a=", or null when the track has none
     */
    public String[] getAttributes()
    {
        return attributes;
    }

    /**
     * Compares after trimming both sides and ignoring case, so " RTCP-MUX" matches "rtcp-mux".
     * Null entries are skipped, and a null array or a null argument gives false.
     */
    public boolean hasAttribute(String attr)
    {
        if (attributes == null || attr == null)
        {
            return false;
        }

        for (int i = 0; i < attributes.length; i++)
        {
            if (attributes[i] != null && attributes[i].trim().equalsIgnoreCase(attr.trim()))
            {
                return true;
            }
        }
        return false;
    }

    public int getServerPort()
    {
        return serverPort;
    }

    public int getLocalPort()
    {
        return localPort;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("TrackInfo[media=");

        sb.append(media).append(", codec=").append(codec).append(", trackID=").append(trackID);
        sb.append(", payload=").append(payloadNumber);
        sb.append(", local=").append(localHost).append(':').append(localPort);
        sb.append(", server=").append(serverHost).append(':').append(serverPort);

        // A track with no attributes prints no attributes part at all. With two entries, "x" and
        // "y", the loop adds ", attributes={x, y}".
        if (attributes != null)
        {
            for (int i = 0; i < attributes.length; i++)
            {
                sb.append(i == 0 ? ", attributes={" : ", ").append(attributes[i]);
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }
}
