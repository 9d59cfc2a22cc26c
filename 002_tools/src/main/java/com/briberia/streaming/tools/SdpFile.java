package com.briberia.streaming.tools;

import com.briberia.streaming.tools.rtsp.TrackInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.media.rtp.SessionAddress;

import org.apache.log4j.Logger;

public class SdpFile {
    private static final Logger log = Logger.getLogger(SdpFile.class);
	protected InetAddress m_ServerHost;
	protected InetAddress m_LocalHost;
	protected TrackInfo m_Tracks[];
	protected String m_Content;
    protected String m_trackFormat;

	// Constructor
	public SdpFile(String uri)
	{
		// Stays null when the uri has neither prefix or opening fails; readSdpFile then returns
		// null, building the StringReader in parseSDP throws, the error is logged and m_Tracks
		// stays null.
		BufferedReader aReader = null;
		try {
			if (uri.startsWith("file://")) {
				String filename = uri.substring(7);
				aReader = new BufferedReader(new FileReader(filename));
			} else if (uri.startsWith("http://")) {
				URL url = new URL(uri);
				URLConnection connection = url.openConnection();
				connection.setDefaultUseCaches(false);
				InputStream is = connection.getInputStream();
				aReader = new BufferedReader(new InputStreamReader(is));
			}
		}
		catch (Exception e) {
			log.error("<init>", e) ;
		}
		
		try {
			m_Tracks = parseSDP(aReader, 0);
		}
		catch (Exception e) {
			log.error("<init>", e) ;
		}
		finally {
			if (aReader != null) {
				try {
					aReader.close();
				}
				catch (IOException e) {
					log.error("<init> - Closing SDP file", e) ;
				}
			}
		}
	}
	/**
	 * num > 0 reads a body of num bytes (its Content-Length). localHost may be null, in which
	 * case it is derived from the o= address.
	 */
	public SdpFile(BufferedReader aReader, int num, InetAddress localHost)
	{
		try {
			// Assigned before parsing because parseSDP copies m_LocalHost at its start and only
			// computes a local host when this is null.
			m_LocalHost = localHost;
			m_Tracks = parseSDP(aReader, num);
		}
		catch (Exception e) {
			log.error("<init>", e) ;
		}
	}

	// track & format
	public TrackInfo[] getTrackInfo()          { return m_Tracks; }
	public String getTrackFormat()             { return m_trackFormat; }

	// session address
	public SessionAddress getServerSessionAddress(int i)
	{
		try {
			// An index out of range or a null m_Tracks is caught here, so callers get null instead
			// of an exception.
			return new SessionAddress(m_ServerHost, m_Tracks[i].getServerPort());
		}
		catch (Exception e) {
			log.error("getServerSessionAddress", e);
			return null;
		}
	}
	public SessionAddress getLocalSessionAddress(int i)
	{
		try {
			// Computed lazily, so the socket probe runs only when neither the caller nor the o=
			// line supplied an address.
			if (m_LocalHost == null) {
				m_LocalHost = computeLocalHost(m_ServerHost) ;
			}
			int localPort = m_Tracks[i].getLocalPort() ;
			if (localPort <= 0) {
				// Picks an even offset from the minimum RTP port, keeping localPort + 1 inside the
				// range as the pair partner; for min 6000 and max 6100, range is (100 - 1) >> 1 =
				// 49, pick is 0..48 and localPort is 6000..6096.
				int range  = ((MTRtpHelper.getMaxRTPPort() - MTRtpHelper.getMinRTPPort() - 1) >> 1) ;
				int pick   = (int)(Math.random() * range) ;
				localPort = MTRtpHelper.getMinRTPPort() + (pick << 1) ;
			}
			log.debug("getLocalSessionAddress - Opening ports: " + localPort + ", " + (localPort + 1)) ;
			return new SessionAddress(m_LocalHost, localPort);
		}
		catch (Throwable e) {
			log.debug("getLocalSessionAddress - Failed to open ports", e);
			return null;
		}
	}

	// ip address
	public InetAddress getInetAddress()        { return m_ServerHost; }
	public InetAddress getServerAddress()      { return m_ServerHost; }
	public InetAddress getLocalAddress()       { return m_LocalHost;  }

	// content
	public String getContent() { return m_Content; }

	// SDP file parser
	private TrackInfo[] parseSDP(BufferedReader aReader, int num) throws IOException 
	{
		m_Content = readSdpFile(aReader, num);
		List<TrackInfo> vecAllTracks       = new ArrayList<TrackInfo>();
		List<String>    vecAttributes = new ArrayList<String>();
		String media     = null;
		String codec     = null;
		String trackID   = null;
		BufferedReader r = new BufferedReader(new StringReader(m_Content));
		String tmp;
		boolean inTrack   = false;
		int serverPort    = 0;
		int payloadNumber = 0;
		
        // initialized from the session description
		InetAddress serverHost = null ;
		// Starts from the caller's address; stays null until an o= line lets computeLocalHost fill
		// it.
		InetAddress localHost  = m_LocalHost  ;
		
		while ((tmp = r.readLine()) != null) {
			
			// m=
			if (tmp.startsWith("m=")) { 
				// A new m= line ends the current track, so it is built from the values gathered so
				// far and the per-track state is cleared.
				if (inTrack) { 
					// Cover, eventually, previous described track
					addNewTrackInfo(vecAllTracks, media, codec, trackID, vecAttributes, serverHost, serverPort, localHost, 0, payloadNumber);
					media = codec = trackID = null;
					vecAttributes = new ArrayList<String>();
				}
				String[] strs = tmp.split(" ");	
				// For "m=video 0 RTP/AVP 96", strs[0] is "m=video", so this yields "video"; port
				// is field 1 and payload type field 3.
				media = tmp.substring(2, strs[0].length()); 
				try {
					// A malformed or short line leaves the previous track's port and payload
					// number in place, since the exception is ignored.
					serverPort = Integer.parseInt(strs[1]); 
					payloadNumber = Integer.parseInt(strs[3]); 
				}
				catch (Exception e) {}
				inTrack = true;
				continue; 
			} 

			// o=...
			if (tmp.startsWith("o=")) {  
				String[] strs = tmp.split(" ");
				try {
					// The address is the sixth space-separated field; this branch runs before the
					// inTrack test, so it applies whether the o= line comes before or after an m=
					// line.
					serverHost = m_ServerHost = InetAddress.getByName(strs[5]);
					
					// if localHost is not properly initialized then compute it!
					if (localHost == null) {
						localHost = computeLocalHost(serverHost) ;
					}
				}
				catch (Exception e) {
				}
				continue ;

			}

			// track
			if (inTrack) { 

				// a=control:VALUE
				if (tmp.startsWith("a=control:")) { 
					
					// a=control:rtsp://10.1.1.9/ch0/w=768/h=576/stamp=999998/trackID=0
					if (tmp.indexOf("trackID=") > 0) {
						// Checked before the plain "track" test, which would also match; for
						// ".../trackID=0" the 8-character skip leaves "0", and the first matching
						// control line fixes m_trackFormat for the whole file.
						int trackOffset = tmp.indexOf("trackID=") + 8;
						trackID = tmp.substring(trackOffset).trim() ;
						if (m_trackFormat == null)
							m_trackFormat = "trackID=";
					}
					
					// a=control:rtsp://10.1.1.9/ch0/w=768/h=576/stamp=999998/track0
					else if (tmp.indexOf("track") > 0) {
						// For ".../track0" the 5-character skip leaves "0"; indexOf must be above
						// zero, so a match at the very start is ignored.
						int trackOffset = tmp.indexOf("track") + 5 ;
						trackID = tmp.substring(trackOffset).trim() ;
						if (m_trackFormat == null)
							m_trackFormat = "track";
					}
				}

				// a=rtpmap:VALUE
				// a=rtpmap:96 H264/90000
				else if (tmp.startsWith("a=rtpmap:")) {
					// For "a=rtpmap:96 H264/90000", codec becomes "H264/90000" and the payload
					// number becomes 96, overriding the value from the m= line.
					codec = tmp.substring(tmp.indexOf(' ') + 1).trim();
					String payloadStr = tmp.substring(tmp.indexOf(':')+1,tmp.indexOf(' '));
					payloadNumber = Integer.parseInt(payloadStr);
				}

				// a=...
				else if (tmp.startsWith("a=")) {
					// Any other attribute is kept without its "a=" prefix; attribute lines before
					// the first m= line are dropped because inTrack is still false.
					tmp = tmp.substring(2).trim();
					if (tmp.length() > 0) {
						vecAttributes.add(tmp);
					}
				}
			}
		}
		r.close();
		
        // Cover previous described track
		if (inTrack) {
			// Builds the last open track; an invalid track makes addNewTrackInfo throw, so no
			// array is returned at all.
			addNewTrackInfo(vecAllTracks, media, codec, trackID, vecAttributes, serverHost, serverPort, localHost, 0, payloadNumber);
			return vecAllTracks.toArray(new TrackInfo[vecAllTracks.size()]);
		}
		throw new IOException("Session description contains no tracks at all");
	}

	// add a trackInfo
	private void addNewTrackInfo(List<TrackInfo> target, String media, String codec, String trackID, List<String> vecAttributes,
                                 InetAddress serverHost, int serverPort, InetAddress localHost, int localPort, int payloadNumber)
                    throws IOException
    {					
		// get default codec if not specified	
		if (codec == null) {
			// Without an rtpmap line, the static payload types 14, 15, 32 and 33 get a default
			// codec name; any other number leaves codec null and the track is rejected.
			if (payloadNumber == 14)
			       codec = "mpegaudio";
			else if (payloadNumber == 15)
			       codec = "g728";
			else if (payloadNumber == 32)
			       codec = "mpegvideo";
			else if (payloadNumber == 33)
			       codec = "mp2t";
		}

		// check validity
		if (trackID==null || media==null || codec==null || serverHost==null || localHost==null) 
			throw new IOException("Invalid session description");

		// convert vecAttributes
		String[] attrs = null;
		// An empty attribute list is passed on as null, not as an empty array.
		int nbrAttrs = vecAttributes.size() ;
		if (nbrAttrs > 0) {
			attrs = new String[ nbrAttrs ];
			vecAttributes.toArray(attrs);
		}
		// parseSDP always passes localPort 0, so getLocalSessionAddress later picks a random even
		// port for these tracks.
		TrackInfo trackInfo = new TrackInfo(media, codec, trackID, attrs, localHost, localPort, serverHost, serverPort, payloadNumber);
		target.add(trackInfo);
		
		if (log.isDebugEnabled())
		    log.debug("addNewTrackInfo - Adding " + trackInfo);
	}
	
	// read sdp file
	private String readSdpFile(BufferedReader aReader, int num) {
		String sdp = null;
		
		try {
			if (aReader != null) {
				if (num > 0) {
					// num is a byte count; reading stops once the encoded length of the chars read
					// reaches num, at end of stream, or when the buffer is full.
					char[] buff = new char[num] ;
					int total = 0, bytes = 0, n;
					while (bytes < num && (n = aReader.read(buff, total, num - total)) > 0) {
						// Counts bytes in the platform default charset, so multi-byte characters
						// end the loop before num chars are read.
						bytes += new String(buff, total, n).getBytes().length;
						total += n;
					}
					sdp = new String(buff, 0, total);
				}
				else {
					// init
					StringWriter aWriter = new StringWriter();
					String str;
					
					// Line endings are normalised to '\n', so m_Content differs from the source
					// when it used "\r\n".
					while ((str = aReader.readLine()) != null) 
					{
						aWriter.write(str);
						aWriter.write('\n');
					}
					
					sdp = aWriter.toString() ;
				}
			}
		} catch (Exception e) {
			log.error("readSdpFile - cFailed to read sdp file", e) ;
		}
		
		if (log.isDebugEnabled())
		    log.debug("readSdpFile - contentSDP:\n" + sdp) ;

		return sdp;
	}
	
	// LOCALHOST
	private static InetAddress computeLocalHost(InetAddress destAddr) throws UnknownHostException {
			
		// try to compute local host
		InetAddress localHost = null ;
		// Tried in order until one TCP connect succeeds; the socket's local address is the
		// interface that reaches the server.
		int[] tryThesePorts = { 554, 80, 8080, 9, 22 } ;
		
		for (int i = 0; (i < tryThesePorts.length) && (localHost == null); ++i) {	
			localHost = getLocalHostForThisConnection(destAddr, tryThesePorts[i]) ;
		}
		
		// try from mt rtsp properties
		if (localHost == null) {
			// Used only when every connect attempt failed.
			String ipAddrString = System.getProperty("java.rtsp.server.hostname") ;  
			if (ipAddrString != null)
				localHost = InetAddress.getByName(ipAddrString) ; 

		}
		
		// hope for the best!
		if (localHost == null) 
			localHost = InetAddress.getLocalHost() ;
		
		return localHost ;
	}
	private static InetAddress getLocalHostForThisConnection(InetAddress addr, int port) {
		  	try {
				// the wildcard address cannot be connected to
				if (addr.getHostAddress().equals("0.0.0.0"))
					return null ;
		
				log.debug("getLocalHostForThisConnection - Try to open socket on "+addr+" on port "+port) ; 	
		        // A failed connect or a wildcard address yields null, letting computeLocalHost try
		        // the next port.
		        Socket so = new Socket(addr, port);
		        InetAddress local = so.getLocalAddress();
		        so.close() ;
		        return local ;
		  	}
		  	catch (Exception e) {
		  		return null ;
		  	}
	}
}
