/*
 * Runs an MTRtpTransmitter made of a JPEG stream and an audio meter stream against two UDP sockets
 * on this host. The sockets are bound to the ports that the transmitter's SDP file announces. The
 * test parses the SDP, binds the sockets, starts the transmitter and pushes frames through fake
 * producers until an RTP packet arrives on each socket. It does this once after init and once more
 * after reset, then checks that dispose removes the SDP file and unregisters every consumer. A
 * second test checks that the meter stream's time stamps are in nanoseconds.
 */
package com.briberia.streaming.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.media.Buffer;

import org.junit.Test;

import com.briberia.streaming.tools.media.MTRegisterTask;

/**
 * The transmitter writes the SDP of its streams and sends the JPEG frames and audio meter records
 * that producers hand in as RTP to the SDP's ports on this host, again after a reset.
 */
public class MTRtpTransmitterTest
{
	/** version 2, one 5-byte entry */
	private static final byte[] RALM = { (byte)0x81, 0, 0, 0, 1, 2, 3, 4, 5 };
	private final FrameProducer jpegProducer = new FrameProducer();
	private final FrameProducer ralmProducer = new FrameProducer();
	private File sdpFile;

	@Test
	public void sendsStreamsAsRtpToTheSdpPorts() throws Exception
	{
		File movies = Files.createTempDirectory("movies").toFile();
		// Points the movies folder at a fresh temp folder, so the SDP and any allocation file land
		// there and can be removed afterwards.
		System.setProperty("java.io.tmpdir", movies.getPath());	// read once by MTRtpHelper
		MTRegisterTask.doRegister();	// the mtralm packetizer

		MTRtpTransmitter tx = MTRtpTransmitter.newInstance("jpegmeter",
				new MTPushBufferStream[] { new MTJpegStream(jpegProducer), new MTAudioMeterDataStream(ralmProducer) }, 1.5);
		try
		{
			tx.init();
			sdpFile = new File(MTRtpHelper.getMoviesPath(), "jpegmeter.sdp");
			receiveRtp(tx);
			// reset disposes of the processor and connects the same data source to a new one
			tx.reset();
			receiveRtp(tx);
		}
		finally
		{
			tx.dispose();
			// The folder can only be deleted once it is empty, so rtp_alloc.bin is removed first.
			new File(movies, "rtp_alloc.bin").delete();
			movies.delete();
		}
		assertFalse(sdpFile.exists());
		// dispose must have removed both streams as consumers of their producers.
		assertTrue(jpegProducer.consumers.isEmpty() && ralmProducer.consumers.isEmpty());
	}

	/** The application streams (scope, RALM, line 21) stamp their buffers in nanoseconds, as JMF reads them. */
	@Test
	public void applicationStreamStampsNanoseconds() throws Exception
	{
		MTAudioMeterDataStream s = new MTAudioMeterDataStream(ralmProducer);
		Buffer first = new Buffer(), second = new Buffer();
		s.read(first);
		Thread.sleep(20);
		s.read(second);
		long d = second.getTimeStamp() - first.getTimeStamp();
		// The two reads are at least 20 ms apart, which is 20,000,000 ns, so the lower bound of 10
		// ms in nanoseconds fails if the stamps are in milliseconds or microseconds. The upper
		// bound of 1 s keeps the units from being anything coarser than expected.
		assertTrue(String.valueOf(d), d >= 10000000L && d < 1000000000L);
	}

	private void receiveRtp(MTRtpTransmitter tx) throws Exception
	{
		String sdp = new String(Files.readAllBytes(sdpFile.toPath()), "US-ASCII");
		// Payload 26 is the static RTP type for JPEG. The application track's dynamic payload
		// number is captured as group 3 and must be the same number in its rtpmap line.
		Matcher m = Pattern.compile("m=video (\\d+) RTP/AVP 26\\s+a=control:trackID=1\\s+a=rtpmap:26 JPEG\\s+"
				+ "m=application (\\d+) RTP/AVP (\\d+)\\s+a=control:trackID=2\\s+a=rtpmap:\\3 MTRALM\\s+"
				+ "a=appli-subtype:x-mtralm\\s+a=scaling:1.5").matcher(sdp);
		assertTrue(sdp, m.find());
		// Both sockets are bound before start, so the first packets are not sent to a port that
		// nobody has bound yet.
		DatagramSocket video = bind(m.group(1));
		DatagramSocket ralm = bind(m.group(2));
		try
		{
			tx.start();
			DatagramPacket p = receive(video, jpegProducer, jpeg());
			// The mask 0x7f removes the marker bit and leaves the payload type.
			assertEquals(26, p.getData()[1] & 0x7f);
			p = receive(ralm, ralmProducer, RALM);
			assertEquals(Integer.parseInt(m.group(3)), p.getData()[1] & 0x7f);
			// Checks that the bytes after the 12-byte fixed header match the record that was
			// pushed, with nothing added or dropped.
			assertTrue(Arrays.equals(RALM, Arrays.copyOfRange(p.getData(), 12, p.getLength())));
		}
		finally
		{
			video.close();
			ralm.close();
		}
	}

	private static DatagramSocket bind(String port) throws Exception
	{
		DatagramSocket rx = new DatagramSocket(new InetSocketAddress(InetAddress.getLocalHost(), Integer.parseInt(port)));
		// A short timeout lets receive push another frame every 200 ms while it waits.
		rx.setSoTimeout(200);
		return rx;
	}

	/** Hands the frame to the producer's consumers until an RTP packet arrives. */
	private static DatagramPacket receive(DatagramSocket rx, FrameProducer producer, byte[] frame) throws Exception
	{
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		// Gives up with an assertion failure after 15 s without a packet.
		long end = System.currentTimeMillis() + 15000;
		while(true)
		{
			assertTrue("no RTP received", System.currentTimeMillis() < end);
			// A frame is pushed before every wait, because the transmitter may not have been
			// sending yet when the earlier frames were handed in.
			producer.push(frame);
			try
			{
				rx.receive(p);
				// The top two bits of the first RTP byte hold the version, which must be 2.
				assertEquals(2, (p.getData()[0] >> 6) & 3);		// RTP version
				return p;
			}
			catch(SocketTimeoutException e) { }
		}
	}

	private static byte[] jpeg() throws Exception
	{
		// A 320x240 image with an orange rectangle, encoded as JPEG by ImageIO, serves as the
		// video frame.
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(40, 40, 200, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static class FrameProducer implements MTRawDataProducer
	{
		/**
		 * A Vector, whose methods are synchronized. isEmpty on it is what the first test checks
		 * after dispose.
		 */
		final Vector consumers = new Vector();

		public void addConsumer(MTRawDataConsumer c) { consumers.add(c); }
		public boolean isConsumer(MTRawDataConsumer c) { return consumers.contains(c); }
		public void removeConsumer(MTRawDataConsumer c) { consumers.remove(c); }

		void push(byte[] frame) throws Exception
		{
			// Hands the same array to every current consumer, covering bytes 0 to frame.length.
			for(int i = 0; i < consumers.size(); i++)
				((MTRawDataConsumer)consumers.get(i)).updateData(frame, 0, frame.length);
		}
	}
}
