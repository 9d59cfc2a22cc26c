package com.briberia.streaming.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.rtp.RTPManager;

import org.apache.log4j.Logger;

public class MTRtpHelper {
	
	private static final Logger log = Logger.getLogger(MTRtpHelper.class);
	
	/**
	 * Default folder where SDP files are written.
	 */
	private static String moviesPath;
	
	/**
	 * Extension for SDP files (<em>.sdp</em>).
	 */
	private static String sdpExtension = ".sdp";
	
	/**
	 * Default filename to store free RTP ports.
	 */
	private static String rtpPortAllocFile = "rtp_alloc.bin";
	
	/**
	 * UDP port used for semaphore locking.
	 */
	private static int udpLockPort = 1555;
	
	/**
	 * Default minimum port number for RTP sessions.
	 */
	private static final int RTP_PORT_MIN = 20000;
	
	/**
	 * Default maximum port number for RTP sessions.
	 */
	private static final int RTP_PORT_MAX = 65535;
	
	/**
	 * Minimum port number for RTP sessions.
	 */
	private static int rtpPortMin = RTP_PORT_MIN;
	
	/**
	 * Maximum port number for RTP sessions.
	 */
	private static int rtpPortMax = RTP_PORT_MAX;
	
	/**
	 * Base number for dynamic payload types, equals 96.
	 */
	private static final int DYNAMIC_PAYLOAD_BASE = 96;
	
	/**
	 * Highest used number for dynamic payload types, equals 127.
	 */
	private static final int DYNAMIC_PAYLOAD_HIGH = 127;
	
	/**
	 * Vector to store custom dynamic payloads and format numbers.
	 */
	private static Vector dynPayloads;
	
	/**
	 * Map to store custom dynamic payloads with explicitly set numbers.
	 */
	private static HashMap custPayloads;
	
	
	static {
		dynPayloads = new Vector();
		custPayloads = new HashMap();
		
		//	determine the default value for SDP path
		if (File.separatorChar == '/')
			moviesPath = "/usr/local/movies/";
		else
			moviesPath = "C:\\Program Files\\Darwin Streaming Server\\movies\\";
		
		//	fall back to the temp folder if the movies folder doesn't exist
		File f = new File(moviesPath);
		if (!f.exists()) {
			String tmp = System.getProperty("java.io.tmpdir");
			if (tmp != null) {
				moviesPath = tmp;
				// A trailing separator is needed because file paths are built by plain string
				// concatenation onto moviesPath.
				if (!moviesPath.endsWith(File.separator))
					moviesPath += File.separator;
				log.info("<clinit> - Set moviesPath to " + moviesPath);
			}
			else
				log.error("<clinit> - System property \"java.io.tmpdir\" not found");
		}
		log.info("<clinit> - RTP alloc file " + moviesPath + rtpPortAllocFile);
		
		//	read port range from system properties
		rtpPortMin = Integer.getInteger("icontrol.rtp.port.min",RTP_PORT_MIN);
		rtpPortMax = Integer.getInteger("icontrol.rtp.port.max",RTP_PORT_MAX);
		log.warn("<clinit> - RTP port range " + rtpPortMin + " to " + rtpPortMax);
	}
	
	
	/**
	 * Add a custom RTP payload with an explicitly set payload number to the payload list.
	 * The format is registered with an RTPManager by {@linkplain #registerCustomPayloads(RTPManager)}.
	 * @param name Name of the payload type (e.g. <tt>MPA</tt>)
	 * @param num Number set for this payload type (e.g. 96)
	 */
	public static void addCustPayload(String name, int num) {
		CustomPayloadEntry anItem = new CustomPayloadEntry();
		// Names are stored in upper case, and a repeated name replaces the earlier entry. The
		// format encoding is the name plus "/RTP".
		name = name.toUpperCase();
		anItem.pname = name;
		anItem.fmt = new VideoFormat(name + "/RTP");
		anItem.pnum = num;
		synchronized (dynPayloads) {
			custPayloads.put(anItem.pname, anItem);
		}
	}
	
	/**
	 * Add a custom RTP audio payload with an explicitly set payload number to the payload list.
	 * The format is registered with an RTPManager by {@linkplain #registerCustomPayloads(RTPManager)}.
	 * @param name Name of the payload type (e.g. <tt>AAC</tt>)
	 * @param num Number set for this payload type (e.g. 97)
	 */
	public static void addCustAudioPayload(String name, int num) {
		CustomPayloadEntry anItem = new CustomPayloadEntry();
		name = name.toUpperCase();
		anItem.pname = name;
		//	48Khz 16bit Stereo, TODO review and customize?
		anItem.fmt = new AudioFormat(name + "/RTP",48000.0,16,2);	
		anItem.pnum = num;
		synchronized (dynPayloads) {
			custPayloads.put(anItem.pname, anItem);
		}
	}
	
	
	/**
	 * Set the UDP port used for synchronizing access to available RTP port numbers.
	 * The default is 1555.
	 * @param udpPort UDP port used for synchronizing access to available RTP ports.
	 */
	public static void setUdpLockPort(int udpPort) {
		// Port 0 is rejected, so the lock always binds a fixed, known port.
		if (udpPort < 1 || udpPort > 65535)
			throw new IllegalArgumentException("Invalid udp port value");
		
		udpLockPort = udpPort;
	}
	
	/**
	 * Set the range of ports to be used for RTP transmission.
	 * By default, the range is from 20000 to 65535.
	 * Important! This range must be cleared from all other ports
	 * in use by this service, also for management and control!
	 * @param min Minimum port number
	 * @param max Maximum port number
	 */
	public static void setRtpPortRange(int min, int max) {
		// Accepts only 1 <= min <= max <= 65535.
		if (min > max || min < 1 || max > 65535)
			throw new IllegalArgumentException("Invalid min max values");
		
		rtpPortMin = min;
		// The minimum is forced even so generated RTP ports stay even. 20001 becomes 20000.
		rtpPortMin &= 0xFFFE;
		rtpPortMax = max;
	}
	
	/**
	 * Return the minimum RTP port number.
	 */
	public static final int getMinRTPPort() {
		return rtpPortMin;
	}
	
	/**
	 * Return the maximum RTP port number.
	 */
	public static final int getMaxRTPPort() {
		return rtpPortMax;
	}
	
	
	/**
	 * Return the folder where SDP files are written, ending with a separator.
	 */
	public static String getMoviesPath() {
		return moviesPath;
	}
	
	/**
	 * Creates a new instance of MTRtpHelper
	 */
	protected MTRtpHelper() {
	}
	
	/**
	 * Fill an array of integers with free, unreserved port numbers.
	 * These port numbers are only unique if the {@linkplain #setUdpLockPort(int)}
	 * method is used to set a common UDP port for locking access, by all applications.
	 * Make sure that there is no port conflict between applications!
	 * @param srcPorts Source ports array to be filled
	 * @return Array of allocated source ports
	 */
	public synchronized static int[] getFreePorts(int[] srcPorts) {
		// Each element comes from its own allocation. synchronized only orders callers in this
		// JVM; other processes are kept apart by the UDP lock port.
		for (int idx = 0; idx < srcPorts.length; idx++)
			srcPorts[idx] = getRtpPorts();
		
		return srcPorts;
	}
	
	/**
	 * Fill two arrays of integers with free, unreserved port numbers.
	 * These port numbers are only unique if the {@linkplain #setUdpLockPort(int)}
	 * method is used to set a common UDP port for locking access, by all applications.
	 * Make sure that there is no port conflict between applications!
	 * @param nbr Number of ports to allocate
	 * @param srcPorts Source ports array to be filled
	 * @param destPorts Destination ports array to be filled
	 */
	public synchronized static void getFreePorts(int nbr, int[] srcPorts, int[] destPorts) {
		if (srcPorts == null || destPorts == null)
			throw new IllegalArgumentException("Output arrays null or length mismatch");
		
		// Both arrays must hold exactly nbr entries.
		if (nbr != srcPorts.length || nbr != destPorts.length)
			throw new IllegalArgumentException("Output arrays null or length mismatch");
		
		// Calls alternate source and destination, so srcPorts[i] and destPorts[i] come from
		// consecutive allocations. Each is even, and its odd neighbour was free when checked.
		for (int idx = 0; idx < nbr; idx++) {
			srcPorts[idx] = getRtpPorts();
			destPorts[idx] = getRtpPorts();
		}
	}

	/**
	 * Write an SDP file as required by Streamer module.
	 * The file is written to the movie folder (<tt>/usr/local/movies</tt> on Linux,
	 * <tt>C:\Program Files\\Darwin Streaming Server\\movies</tt> on Windows) by default.
	 * If that folder doesn't exist, it switches to the current TEMP directory.
	 * @param uri URI for this stream (name of the file to be written)
	 * @param srcStreams Streams to be sent with this stream
	 * @param destPorts Destination ports for each transmitted stream
	 * @throws IOException
	 */
	public static void writeSdpFile(String uri, MTPushBufferStream[] srcStreams, int[] destPorts) throws IOException {
		if (uri == null)
			throw new IllegalArgumentException("Null URI");
		
		if (srcStreams == null || destPorts == null)
			throw new IllegalArgumentException("Input arrays null or length mismatch");
		
		if (srcStreams.length != destPorts.length)
			throw new IllegalArgumentException("Input arrays null or length mismatch");
		
		// The file name is the movies folder, then the URI, then ".sdp". URI "cam1" gives
		// /usr/local/movies/cam1.sdp on the default Unix path.
		String fn = moviesPath + uri + sdpExtension;
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resolveSdpFile(fn))));
		try {
			writeGenericSdp(bw,srcStreams,destPorts);
		}
		finally {
			bw.close();
		}
		log.info("writeSdpFile - Wrote SDP file " + fn);
	}
	
	/**
	 * Write an SDP file as required by Streamer module.
	 * The file is written to the movie folder (<tt>/usr/local/movies</tt> on Linux,
	 * <tt>C:\Program Files\\Darwin Streaming Server\\movies</tt> on Windows) by default.
	 * If that folder doesn't exist, it switches to the current TEMP directory.
	 * <br>This version will set an <tt>a=scaling</tt> line on the SDP file, with the
	 * given parameter for aspect ratio.
	 * @param uri URI for this stream (name of the file to be written)
	 * @param srcStreams Streams to be sent with this stream
	 * @param destPorts Destination ports for each transmitted stream
	 * @param aspectRatio Value for X-Dimensions:Y-Dimension
	 * @throws IOException
	 */
	public static void writeSdpFile(String uri, MTPushBufferStream[] srcStreams, int[] destPorts, double aspectRatio) throws IOException {
		if (uri == null)
			throw new IllegalArgumentException("Null URI");
		
		if (srcStreams == null || destPorts == null)
			throw new IllegalArgumentException("Input arrays null or length mismatch");
		
		if (srcStreams.length != destPorts.length)
			throw new IllegalArgumentException("Input arrays null or length mismatch");
		
		String fn = moviesPath + uri + sdpExtension;
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resolveSdpFile(fn))));
		try {
			writeGenericSdp(bw,srcStreams,destPorts);
			// The scaling attribute is written last, after all media sections.
			bw.write("a=scaling:" + aspectRatio);
			bw.newLine();
		}
		finally {
			bw.close();
		}
		
		log.info("writeSdpFile - Wrote SDP file " + fn);
	}
	
	/**
	 * Writes the generic part of an SDP file.
	 * @param bw
	 * @param srcStreams
	 * @param destPorts
	 * @throws IOException
	 */
	private static void writeGenericSdp(BufferedWriter bw, MTPushBufferStream[] srcStreams, int[] destPorts) throws IOException {
		bw.write("v=0"); bw.newLine();
		bw.write("c=IN IP4 127.0.0.1"); bw.newLine();
		
		int pnum;				//	payload number
		String pname, mtype;	//	payload name, media type
		String[] prms;			//	payload format parameters
		int nbr = srcStreams.length;
		
		for (int idx  = 0; idx < nbr; idx++) {
			try {
				mtype = srcStreams[idx].getMediaType().toLowerCase();
				pnum = srcStreams[idx].getPayloadNumber();
				pname = srcStreams[idx].getPayloadName().toUpperCase();
				prms = srcStreams[idx].getPayloadParams();
				
				//	no payload number set, use a custom dynamic one
				if (pnum < 0)
					pnum = checkCustomPayload(pname,srcStreams[idx].getFormat());
			}
			catch (Exception e) {
				log.error("writeSdpFile - Exception getting info from MTPushBufferStream",e);
				// On failure a placeholder section is still written, so track IDs stay aligned
				// with the stream and port indices.
				pname = "ERROR";
				pnum = 0;
				mtype = "application";
				prms = null;
			}
			
			try {
				bw.write("m=" + mtype + " " + destPorts[idx] + " RTP/AVP " + pnum);
				bw.newLine();
				// Track IDs are 1-based: stream index 0 becomes trackID=1.
				bw.write("a=control:trackID=" + (idx + 1));
				bw.newLine();
				bw.write("a=rtpmap:" + pnum + " " + pname);
				bw.newLine();
				
				if (prms != null) {
					for (int jdx = 0; jdx < prms.length; jdx++) {
						// Each parameter is written as given after "a=", one line per entry.
						bw.write("a=" + prms[jdx]);
						bw.newLine();
					}
				}

			}
			catch (IOException ioex) {
				throw ioex;
			}
		}
	}
	
	
	/**
	 * Remove an SDP file from the system for the passed URI.
	 * @param uri URI for the file to be removed
	 */
	public static void removeSdpFile(String uri) {
		String fn = moviesPath + uri + sdpExtension;
		File f;
		try {
			// If the path cannot be resolved or lies outside the movies folder, the error is
			// logged and nothing is deleted.
			f = resolveSdpFile(fn);
		}
		catch (IOException | IllegalArgumentException e) {
			log.warn("removeSdpFile - Not removing " + fn, e);
			return;
		}
		f.delete();
	}
	
	/**
	 * Returns the file for the given SDP path, making sure it lies within the movies folder.
	 * @param fn Full path of the SDP file
	 * @return File for the path
	 * @throws IOException
	 */
	private static File resolveSdpFile(String fn) throws IOException {
		String base = new File(moviesPath).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		File f = new File(fn);
		// Canonical paths resolve "..", so a URI cannot place the file outside the movies folder.
		// The trailing separator keeps a sibling folder such as "movies2" from passing the prefix
		// test.
		if (!f.getCanonicalPath().startsWith(base))
			throw new IllegalArgumentException("Invalid URI");
		return f;
	}
	
	/**
	 * Remove all SDP files from the system, for the passed prefix,
	 * using a <tt>FilenameFilter</tt>.
	 * @param prefix
	 */
	public static void removeSdpFilesWithPrefix(String prefix) {
		File dir = new File(moviesPath);
		if (dir.exists()) {
			File[] list = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dirP, String name) {
					// Only names that start with the prefix and end in ".sdp" are deleted.
					return name.startsWith(prefix) && name.endsWith(sdpExtension);
				}
			});
			for (File sdpFile : list)
				sdpFile.delete();
		}
	}
	
	/**
	 * Check if the system contains a custom payload, as defined by
	 * the {@link #addCustPayload(String,int)} method. Otherwise obtain a unique
	 * dynamic payload number from the list and keep it for the following calls.
	 * This is an internal method and should generally not be called from other classes.
	 * @param pname Name of the payload
	 * @param fmt Format of the payload
	 * @return Payload number
	 */
	private static int checkCustomPayload(String pname, Format fmt) {
		if (pname == null || fmt == null)
			throw new IllegalArgumentException("Payload name must not be null");
		
		//	check if we've got it in our own list
		pname = pname.toUpperCase();
		CustomPayloadEntry anItem = new CustomPayloadEntry();
		anItem.pname = pname;
		//	TODO for extra caution create this to audio + video
		anItem.fmt = new VideoFormat(fmt.getEncoding().toUpperCase() + "/RTP");

		synchronized (dynPayloads) {
			//	if explicitly set, return predefined number
			if (custPayloads.containsKey(anItem.pname)) {
				anItem = (CustomPayloadEntry) custPayloads.get(anItem.pname);
				return anItem.pnum;
			}
			
			//	check if already registered
			if (dynPayloads.contains(anItem))
				return (dynPayloads.indexOf(anItem) + DYNAMIC_PAYLOAD_BASE);
			
			//	else, return next payload number
			dynPayloads.add(anItem);
			// The dynamic number is the entry's position plus 96, so the third distinct name gets
			// 98. registerCustomPayloads reassigns numbers in the same order and relies on this.
			int pnum = dynPayloads.indexOf(anItem) + DYNAMIC_PAYLOAD_BASE;
			if (pnum > DYNAMIC_PAYLOAD_HIGH)
				throw new IllegalStateException("MTRtpHelper>>> Custom payload number exceeds " + DYNAMIC_PAYLOAD_HIGH);

			//	register new custom payload with a temporary RTPManager
			RTPManager tempMgr = RTPManager.newInstance();
			tempMgr.addFormat(anItem.fmt,pnum);
			log.info("checkCustomPayload - Registered payload " + pnum + " as: " + anItem.fmt);
			return pnum;
		}		
	}

	/**
	 * Register all custom payload types and format numbers with the RTPManager.
	 * This procedure will make sure that all registered payloads are available.
	 * @param rtpManager RTPManager to register the payloads with
	 */
	public static void registerCustomPayloads(RTPManager rtpManager) {
		if (rtpManager == null)
			return;
		
		// custPayloads is read under the dynPayloads lock, the same lock checkCustomPayload uses.
		synchronized (dynPayloads) {
			//	loop through explicitly set payload numbers
			Iterator it = custPayloads.keySet().iterator();
			while (it.hasNext()) {
				Object obj = custPayloads.get(it.next());
				if (obj instanceof CustomPayloadEntry) {
					CustomPayloadEntry anItem = (CustomPayloadEntry) obj;
					rtpManager.addFormat(anItem.fmt,anItem.pnum);
				}
			}

			//	next indexed payload number
			it = dynPayloads.iterator();
			// Walks dynPayloads in insertion order from 96, reproducing the index + 96 numbers
			// handed out by checkCustomPayload.
			int pnum = DYNAMIC_PAYLOAD_BASE;
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof CustomPayloadEntry) {
					CustomPayloadEntry anItem = (CustomPayloadEntry) obj;
					rtpManager.addFormat(anItem.fmt,pnum);
					pnum++;
				}
			}
		}
	}
	

	/**
	 * Generate a random even port number within the RTP port range.
	 * @return Port number for RTP traffic
	 */
	private static int generatePortNumber() {
		// Picks a value in [min, max) and clears bit 0. With 20000..65535 the result is an even
		// port from 20000 to 65534.
		int port = rtpPortMin + (int) ((rtpPortMax - rtpPortMin) * Math.random());
		port &= 0xFFFE;	//	force even port number
		return port;
	}
	
	/**
	 * Obtain two free, unreserved port numbers from the system.
	 * The port allocation is stored in a *.bin file in the SDP folder.
	 * Access to this file is sychronized by binding the UDP lock port.
	 * This procedure will write the next port number to try to the file.
	 * If reading the file fails, it starts from a random port number within
	 * the RTP port range. Ports are always incremented by two,
	 * since we need a pair of ports to be reserved by the system.
	 * @return Port number for RTP traffic
	 */
	private static int getRtpPorts() {
		DatagramSocket rtpSo, rtcpSo, ds = null;
		int defaultPort;
		final int max_lock_retries = 100;
		
		//	lock access, using the UDP port configured in #udpLockPort
		boolean found = false;
		int freePort = 0;
		int lock_retries = 0;
		// Binding udpLockPort is a lock shared across processes, because only one socket can hold
		// it. A failed bind sleeps one second and retries, for at most 100 tries (about 100
		// seconds). After that the scan runs with ds still null.
		do {
			try {
				ds = new DatagramSocket(udpLockPort);
			}
			catch (SocketException se) {
				//	not a good solution, but can't find yet a better way
				log.warn("getRtpPorts - Failed to lock UDP port " + udpLockPort + ", will try again");
				try {
					Thread.sleep(1000);
				}
				catch (Exception e) {/*nothing here*/}
				lock_retries++;
			}
		} while (ds == null && lock_retries < max_lock_retries);

		BufferedReader br = null;

		//	read default port number from movies folder
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(moviesPath + rtpPortAllocFile)));
			String tmp = br.readLine();
			defaultPort = Integer.parseInt(tmp);
			// The stored value is forced even, so 20001 becomes 20000. A value outside
			// [rtpPortMin, rtpPortMax) or a missing or unparsable file falls back to a random
			// start.
			defaultPort &= 0xFFFE;	//	force even port number
			br.close();

			//	check if out of range --> restart with default
			if (defaultPort < rtpPortMin || defaultPort >= rtpPortMax)
				defaultPort = generatePortNumber();
		}
		catch (Exception e) {
			log.warn("getRtpPorts - Failed to read from storage " + moviesPath + rtpPortAllocFile,e);
			try {
				br.close();
			} catch (Exception e2) {/*nothing here*/}
			defaultPort = generatePortNumber();
		}

		int nextPort = defaultPort;
		//	check with nextPort if found free or not
		do {
			try {
				//	both the RTP port and the RTCP port above it must be free
				rtpSo = new DatagramSocket(nextPort);
				try {
					rtcpSo = new DatagramSocket(nextPort+1);
				}
				finally {
					rtpSo.close();
				}
				rtcpSo.close();
				found = true;
				freePort = nextPort;
				log.debug("getRtpPorts - Found free port at " + freePort);
			}
			catch (Exception e) {
				log.debug("getRtpPorts - Failed check for port " + nextPort);
				//	try the next pair of ports
				nextPort += 2;
				//	if at the end or less, restart from head
				if (nextPort + 2 >= rtpPortMax) 
					nextPort = rtpPortMin;
			}
		} while (!found);	//	do loop end

		//	write back the default port number in the movies folder
		BufferedWriter bw = null;
		try {
			//	skip the allocated RTP/RTCP pair
			nextPort += 2;
			if (nextPort + 2 >= rtpPortMax)
				nextPort = rtpPortMin;
			
			String tmp = String.valueOf(nextPort);
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(moviesPath + rtpPortAllocFile)));
			bw.write(tmp);
			bw.newLine();
		}
		catch (Exception e) {
			log.warn("getRtpPorts - Failed to write to storage " + moviesPath + rtpPortAllocFile,e);
		}
		finally {
			try {
				if (bw != null)
					bw.close();
			}
			catch (Exception e) {
				log.warn("getRtpPorts - Could not close bw",e);
			}
		}
		
		// The lock port is released only after the allocation file has been written, so the next
		// process reads the updated value.
		if (ds != null)
			ds.close();
		
		//	return port number
		return freePort;
	}
	
	/**
	 * Inner class to keep additional information for custom payload types.
	 */
	static class CustomPayloadEntry {
		/**
		 * Name of the payload
		 */
		public String pname;
		
		/**
		 * Format of the payload, either audio or video.
		 */
		public Format fmt;
		
		/**
		 * Payload type or number
		 */
		public int pnum;

		@Override
		public boolean equals(Object obj) {
			// Equality is by name, ignoring case. A String can also be passed, so a bare payload
			// name matches an entry.
			if (obj instanceof String)
				return pname.equalsIgnoreCase((String)obj);
			else if (obj instanceof CustomPayloadEntry)
				return pname.equalsIgnoreCase(((CustomPayloadEntry)obj).pname);
			else
				return super.equals(obj);
		}
	}

}
