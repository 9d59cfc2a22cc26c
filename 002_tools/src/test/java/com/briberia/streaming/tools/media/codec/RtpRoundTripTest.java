/*
 * Every test packetizes some frames, sends the packets between two RTPManagers on this host and
 * depacketizes what arrives. roundTrip puts the codec formats in place, runs the packetizer over
 * all frames first, and only then starts the sessions and hands the packets to a PacketSource that
 * pushes them out one by one. A listener picks up the receive stream when it appears, and the main
 * thread reads from it until it has as many packets as were sent or 5 s have passed. Each packet
 * read goes through the depacketizer, and roundTrip returns the byte arrays that come out for the
 * test to compare with what it expects.
 */
package com.briberia.streaming.tools.media.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.Time;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;

import org.junit.Test;

import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.media.codec.line21.Line21Depacketizer;
import com.briberia.streaming.tools.media.codec.line21.Line21Packetizer;
import com.briberia.streaming.tools.media.util.scope.SourceInfo;

/**
 * Each custom format goes through its packetizer, a loopback RTP session set up with the payload
 * numbers of MTRtpHelper, and its depacketizer, and must come back byte for byte.
 */
public class RtpRoundTripTest
{
	/**
	 * A fixed seed, so every run draws the same sample values.
	 */
	private static final Random rnd = new Random(6);

	@Test
	public void analogScopePalLineSpansTwoPackets() throws Exception
	{
		// 1728 samples pack into 432 blocks of 5 bytes, which gives a 2164-byte frame.
		int[] samples = samples(864 * 2);
		List out = roundTrip(new com.briberia.streaming.tools.media.codec.video.mtanalogscope.Packetizer(),
				new com.briberia.streaming.tools.media.codec.video.mtanalogscope.Depacketizer(),
				"mtanalogscope", Arrays.asList(new byte[][] { packScope(2, SourceInfo.VIDEO_FORMAT_PAL, samples) }));
		assertEquals(1, out.size());
		assertArrayEquals(unpackedScope(2, SourceInfo.VIDEO_FORMAT_PAL, samples), (byte[])out.get(0));
	}

	@Test
	public void digitalScopeLine() throws Exception
	{
		int[] samples = samples(1716);
		List out = roundTrip(new com.briberia.streaming.tools.media.codec.video.mtdigitalscope.Packetizer(),
				new com.briberia.streaming.tools.media.codec.video.mtdigitalscope.Depacketizer(),
				"mtdigitalscope", Arrays.asList(new byte[][] { packScope(0, SourceInfo.VIDEO_FORMAT_SDI_525, samples) }));
		assertEquals(1, out.size());
		assertArrayEquals(unpackedScope(0, SourceInfo.VIDEO_FORMAT_SDI_525, samples), (byte[])out.get(0));
	}

	@Test
	public void line21BytePairsComeBackInExactArrays() throws Exception
	{
		List in = Arrays.asList(new byte[][] { { 0x14, 0x2c, (byte)0x80, (byte)0x80 },
				{ 0x48, 0x49, 0x20, (byte)0xa1, 0x15, 0x2f } });
		List out = roundTrip(new Line21Packetizer(), new Line21Depacketizer(), "line21", in);
		assertEquals(in.size(), out.size());
		for (int i = 0; i < in.size(); i++)
			assertArrayEquals((byte[])in.get(i), (byte[])out.get(i));
	}

	@Test
	public void mtralmRecordsSplitIntoOneEntryRecords() throws Exception
	{
		byte[] one = { (byte)0x81, 0, 1, 2, 10, 20, 30, 40, 50 };
		byte[] two = { (byte)0x82, 3, 4, 5, 11, 12, 13, 14, 15, 21, 22, 23, 24, 25 };
		List out = roundTrip(new com.briberia.streaming.tools.media.codec.video.mtralm.Packetizer(),
				new com.briberia.streaming.tools.media.codec.video.mtralm.Depacketizer(),
				"mtralm", Arrays.asList(new byte[][] { one, two }));
		// The second record comes back as two records, so three come out from two in.
		assertEquals(3, out.size());
		assertArrayEquals(one, (byte[])out.get(0));
		assertArrayEquals(new byte[] { (byte)0x81, 3, 4, 5, 11, 12, 13, 14, 15 }, (byte[])out.get(1));
		assertArrayEquals(new byte[] { (byte)0x81, 3, 4, 5, 21, 22, 23, 24, 25 }, (byte[])out.get(2));
	}

	private static int[] samples(int n)
	{
		int[] s = new int[n];
		for (int i = 0; i < n; i++)
			s[i] = rnd.nextInt(1024);
		return s;
	}

	private static byte[] header(int version, int videoFormat)
	{
		// Puts version into the top two bits of byte 0 and videoFormat into the top three bits of
		// byte 2. Bytes 1 and 3 are the same in every header.
		return new byte[] { (byte)(version << 6), 7, (byte)(videoFormat << 5), 21 };
	}

	/** Wire layout: 4-byte header, then 4 samples in 5 bytes (low bytes, then the 2-bit tops). */
	private static byte[] packScope(int version, int videoFormat, int[] s)
	{
		// Rounds up, so a last partial block is padded with zero samples.
		int blocks = (s.length + 3) / 4;
		byte[] b = new byte[4 + 5 * blocks];
		System.arraycopy(header(version, videoFormat), 0, b, 0, 4);
		for (int i = 0; i < s.length; i++)
		{
			int o = 4 + 5 * (i / 4);
			b[o + i % 4] = (byte)s[i];
			// The first sample of a block takes the top two bits of the fifth byte. Sample 5 = 683
			// (0x2AB) lies in block 1 at offset 9: byte 10 gets 0xAB and byte 13 gets 2 << 4,
			// which is 0x20.
			b[o + 4] |= (byte)((s[i] >> 8) << (2 * (3 - i % 4)));
		}
		return b;
	}

	/** What the renderer gets: the header, then each sample as a 16-bit big-endian word. */
	private static byte[] unpackedScope(int version, int videoFormat, int[] s)
	{
		byte[] b = new byte[4 + 2 * s.length];
		System.arraycopy(header(version, videoFormat), 0, b, 0, 4);
		for (int i = 0; i < s.length; i++)
		{
			// 683 becomes the bytes 0x02 and 0xAB.
			b[4 + 2 * i] = (byte)(s[i] >> 8);
			b[5 + 2 * i] = (byte)s[i];
		}
		return b;
	}

	/** Runs a codec over one input the way JMF does; returns copies of the filled outputs. */
	private static void run(Codec c, Buffer in, List outs)
	{
		int rc;
		do
		{
			Buffer out = new Buffer();
			rc = c.process(in, out);
			if ((rc & (PlugIn.OUTPUT_BUFFER_NOT_FILLED | PlugIn.BUFFER_PROCESSED_FAILED)) == 0 && !out.isDiscard())
			{
				Buffer copy = new Buffer();
				// Copies only the filled range into an array of its own, so each output keeps its
				// bytes whatever the codec does later with the array it wrote into.
				copy.setData(Arrays.copyOfRange((byte[])out.getData(), out.getOffset(), out.getOffset() + out.getLength()));
				copy.setLength(out.getLength());
				copy.setFlags(out.getFlags());
				copy.setTimeStamp(out.getTimeStamp());
				outs.add(copy);
			}
		}
		while ((rc & PlugIn.INPUT_BUFFER_NOT_CONSUMED) != 0);
	}

	private static Buffer frame(byte[] data, long ts)
	{
		Buffer b = new Buffer();
		// A clone, so the caller's array stays as it was for the comparison afterwards.
		b.setData(data.clone());
		b.setLength(data.length);
		b.setTimeStamp(ts);
		return b;
	}

	private static List roundTrip(Codec pkt, final Codec depkt, String encoding, List frames) throws Exception
	{
		Format raw = new VideoFormat(encoding), rtp = new VideoFormat(encoding + "/rtp");
		assertNotNull(pkt.setInputFormat(raw));
		assertNotNull(pkt.setOutputFormat(rtp));
		assertNotNull(depkt.setInputFormat(rtp));
		// All four calls must accept their format; the encoding name with /rtp added is the
		// packetized form.
		assertNotNull(depkt.setOutputFormat(raw));
		pkt.open();
		depkt.open();
		final List packets = new ArrayList();
		for (int i = 0; i < frames.size(); i++)
			run(pkt, frame((byte[])frames.get(i), (i + 1) * 40000000L), packets);

		final List outs = new ArrayList();
		final PushBufferStream[] rxStream = new PushBufferStream[1];
		final CountDownLatch started = new CountDownLatch(1);
		// Two different even ports, so the RTP/RTCP pairs of the two sessions do not overlap.
		int txPort = freePort(-1), rxPort = freePort(txPort);
		InetAddress host = InetAddress.getLocalHost();
		RTPManager rx = RTPManager.newInstance(), tx = RTPManager.newInstance();
		// Both ends need the same custom payload numbers, so the receiver can map incoming packets
		// back to the format.
		MTRtpHelper.registerCustomPayloads(rx);
		MTRtpHelper.registerCustomPayloads(tx);
		rx.addReceiveStreamListener(new ReceiveStreamListener() {
			public void update(ReceiveStreamEvent ev)
			{
				if (!(ev instanceof NewReceiveStreamEvent))
					return;
				PushBufferDataSource ds = (PushBufferDataSource)ev.getReceiveStream().getDataSource();
				rxStream[0] = ds.getStreams()[0];
				// The stream is started on the listener's thread, and the latch then releases the
				// main thread to read from it.
				try { ds.start(); } catch (Exception e) { }
				started.countDown();
			}
		});
		PacketSource src = new PacketSource(rtp, packets);
		try
		{
			rx.initialize(new SessionAddress(host, rxPort));
			rx.addTarget(new SessionAddress(host, txPort));
			tx.initialize(new SessionAddress(host, txPort));
			tx.addTarget(new SessionAddress(host, rxPort));
			// 0 selects the first stream of the source, which is the PacketSource itself.
			SendStream ss = tx.createSendStream(src, 0);
			ss.start();
			src.push();
			assertTrue("no receive stream", started.await(10, TimeUnit.SECONDS));
			int got = 0;
			// Stops after as many buffers as packets were sent, or after 5 s if some never arrive.
			for (long end = System.currentTimeMillis() + 5000; got < packets.size() && System.currentTimeMillis() < end; )
			{
				Buffer in = new Buffer();
				rxStream[0].read(in);
				// A discard buffer means no packet was ready yet, so the loop waits 10 ms and
				// reads again.
				if (in.isDiscard())
					Thread.sleep(10);
				else
				{
					run(depkt, in, outs);
					got++;
				}
			}
		}
		finally
		{
			// Targets are removed before dispose, on both managers, whether the transfer worked or
			// not.
			tx.removeTargets("done");
			rx.removeTargets("done");
			tx.dispose();
			rx.dispose();
		}
		List data = new ArrayList();
		for (int i = 0; i < outs.size(); i++)
			data.add(((Buffer)outs.get(i)).getData());
		return data;
	}

	/** An even port whose pair (RTP, RTCP) is free, other than not. */
	private static int freePort(int not) throws Exception
	{
		// Retries until it finds a pair where both ports can be bound.
		while (true)
		{
			DatagramSocket s = new DatagramSocket(0);
			// Clears the low bit to make the port even; 50001 becomes 50000, and then 50000 and
			// 50001 are both tried.
			int p = s.getLocalPort() & ~1;
			s.close();
			try
			{
				new DatagramSocket(p).close();
				new DatagramSocket(p + 1).close();
				if (p != not)
					return p;
			}
			catch (Exception e)
			{
			}
		}
	}

	/** One-stream push source handing the packetizer's output to the RTP send stream. */
	private static class PacketSource extends PushBufferDataSource implements PushBufferStream
	{
		private final Format format;
		private final List packets;
		private int next;
		private BufferTransferHandler handler;

		PacketSource(Format format, List packets)
		{
			this.format = format;
			this.packets = packets;
		}

		void push() throws InterruptedException
		{
			// Each transferData call makes the send stream call read, which moves next on, so the
			// loop ends once every packet has been read.
			for (next = 0; next < packets.size(); )
			{
				handler.transferData(this);
				// Waits 5 ms between packets, so they are not all sent at once.
				Thread.sleep(5);
			}
		}

		public void read(Buffer b)
		{
			Buffer p = (Buffer)packets.get(next++);
			b.setData(p.getData());
			// The packets come from run's copies, whose data starts at index 0.
			b.setOffset(0);
			b.setLength(p.getLength());
			b.setFlags(p.getFlags());
			b.setTimeStamp(p.getTimeStamp());
			b.setFormat(format);
		}

		public PushBufferStream[] getStreams() { return new PushBufferStream[] { this }; }
		public Format getFormat() { return format; }
		public void setTransferHandler(BufferTransferHandler h) { handler = h; }
		public ContentDescriptor getContentDescriptor() { return new ContentDescriptor(ContentDescriptor.RAW_RTP); }
		public long getContentLength() { return LENGTH_UNKNOWN; }
		public boolean endOfStream() { return false; }
		public Object[] getControls() { return new Object[0]; }
		public Object getControl(String type) { return null; }
		public String getContentType() { return ContentDescriptor.RAW_RTP; }
		public void connect() { }
		public void disconnect() { }
		public void start() { }
		public void stop() { }
		public Time getDuration() { return DURATION_UNKNOWN; }
	}
}
