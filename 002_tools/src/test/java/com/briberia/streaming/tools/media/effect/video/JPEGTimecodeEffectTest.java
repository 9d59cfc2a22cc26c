/*
 * Checks that the timecode effect passes RTP JPEG packets through unchanged while reporting one
 * timecode per frame to its listener. frame builds a small JPEG with or without a comment segment
 * carrying the timecode, and packetize splits it with JMF's own packetizer. The test feeds the
 * packets of two frames, one with a timecode and one without, through the effect in order. It
 * expects exactly two marked packets, a timecode for the first frame and null for the second.
 */
package com.briberia.streaming.tools.media.effect.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.JPEGFormat;
import javax.media.format.VideoFormat;

import org.junit.Test;

public class JPEGTimecodeEffectTest {

	/** A JPEG frame with the timecode segment written before EOI, as the class javadoc says. */
	private static byte[] frame(byte[] timecode) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 64 x 48 image; the encoded stream ends with the two-byte EOI marker, which the
		// next lines move behind the inserted segment.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		byte[] jpeg = out.toByteArray();
		out.reset();
		out.write(jpeg, 0, jpeg.length - 2);
		if (timecode != null) {
			// COM marker, then a length of 8 that counts the two length bytes, "TC" and four
			// timecode bytes, so the segment is well formed only for a 4-byte timecode.
			out.write(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 8, 'T', 'C' });
			out.write(timecode);
		}
		out.write(jpeg, jpeg.length - 2, 2);
		return out.toByteArray();
	}

	/** Packets of JMF's own RFC 2435 packetizer for one frame. */
	private static ArrayList packetize(byte[] jpeg) throws Exception {
		Codec packetizer = new com.sun.media.codec.video.jpeg.Packetizer();
		Format in = new JPEGFormat(new Dimension(64, 48), Format.NOT_SPECIFIED, Format.byteArray, 15f, 75, JPEGFormat.DEC_420);
		packetizer.setInputFormat(in);
		// Takes the first output format the packetizer offers for this input.
		packetizer.setOutputFormat(packetizer.getSupportedOutputFormats(in)[0]);
		packetizer.open();
		ArrayList packets = new ArrayList();
		Buffer b = new Buffer();
		b.setData(jpeg);
		b.setLength(jpeg.length);
		b.setFormat(in);
		int rc;
		// Each call writes one packet into a fresh Buffer; the packetizer keeps reporting the
		// input as not consumed until the whole frame has been sent.
		do {
			Buffer p = new Buffer();
			rc = packetizer.process(b, p);
			packets.add(p);
		} while ((rc & Codec.INPUT_BUFFER_NOT_CONSUMED) != 0);
		return packets;
	}

	@Test
	public void timecodeOfEachFrameReachesTheListener() throws Exception {
		final ArrayList got = new ArrayList();
		JPEGTimecodeEffect effect = new JPEGTimecodeEffect();
		effect.setTimecodeListener(new JPEGTimecodeEffect.Listener() {
			public void timecode(byte[] data) {
				got.add(data);
			}
		});
		VideoFormat rtp = new VideoFormat(VideoFormat.JPEG_RTP);
		assertEquals(true, JPEGTimecodeEffect.matches(rtp, effect.getSupportedInputFormats()));
		effect.setInputFormat(rtp);

		byte[] tc = { 0x12, 0x34, 0x56, 0x17 };
		ArrayList packets = packetize(frame(tc));
		// Packets of a frame with no timecode segment follow, so the listener should see null for
		// it.
		packets.addAll(packetize(frame(null)));
		int markers = 0;
		for (int i = 0; i < packets.size(); i++) {
			Buffer p = (Buffer) packets.get(i);
			byte[] sent = (byte[]) p.getData();
			Buffer out = new Buffer();
			assertEquals(Codec.BUFFER_PROCESSED_OK, effect.process(p, out));
			// Compares references: the effect must hand on the very same array, not a copy.
			assertEquals(sent, out.getData());
			markers += (out.getFlags() & Buffer.FLAG_RTP_MARKER) != 0 ? 1 : 0;
		}
		// One RTP marker per frame, on its last packet, so two frames give two.
		assertEquals(2, markers);
		assertEquals(2, got.size());
		assertArrayEquals(tc, (byte[]) got.get(0));
		assertNull(got.get(1));
	}
}
