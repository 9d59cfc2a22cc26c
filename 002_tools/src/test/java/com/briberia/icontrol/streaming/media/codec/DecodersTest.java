/*
 * Checks the H.264, AAC and MPEG audio decoders end to end, starting from small encoded files on
 * the classpath. Each test first cuts its file into fake RTP buffers the way the payload format
 * for that codec lays them out, then passes them through chain, which drives each Codec stage in
 * turn the way a JMF Processor does. The pictures or PCM that come out are compared with known
 * values: the picture size and the colour of its centre pixel, or the length, loudness and period
 * count of a 1 kHz tone. The static sequence counter is shared by all tests, so sequence numbers
 * keep rising from one test to the next.
 */
package com.briberia.icontrol.streaming.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.format.AudioFormat;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

import org.junit.Test;

import com.sun.media.codec.audio.mpa.MPAHeader;
import com.sun.media.codec.audio.mpa.MPAParse;

import com.briberia.icontrol.streaming.media.codec.audio.aac.AACDecoder;
import com.briberia.icontrol.streaming.media.codec.audio.mpg.MPGDecoder;
import com.briberia.icontrol.streaming.media.codec.video.h264.H264Decoder;

/**
 * Each decoder on the frames that the project's own RTP depacketizers make of small encoded data.
 */
public class DecodersTest
{
	@Test
	public void h264PicturesFromTheRtpDepacketizer() throws Exception
	{
		// Cuts the Annex B stream at its start codes, so each NAL unit goes out as one RTP payload
		// without its start code.
		byte[] es = read("blue.h264");
		List packets = new ArrayList();
		int start = nextStartCode(es, 0);
		while (start < es.length)
		{
			int end = nextStartCode(es, start + 3);
			// A start code is 00 00 01 or 00 00 00 01, so the NAL header comes 3 or 4 bytes after
			// start.
			int nal = start + (es[start + 2] == 1 ? 3 : 4);
			// The marker goes on the last unit and on every coded slice, NAL types 5 (IDR) and 1
			// (non-IDR), so the depacketizer sees each picture end.
			packets.add(rtp(es, nal, end - nal, end == es.length || (es[nal] & 0x1F) == 5 || (es[nal] & 0x1F) == 1));
			start = end;
		}
		List units = chain(packets, new Codec[] { new com.briberia.streaming.tools.media.codec.video.mth264.RTPDepacketizer() },
			new Format[] { new VideoFormat("H264/RTP") });
		List pictures = chain(units, new Codec[] { new com.briberia.streaming.tools.media.codec.video.mth264.FrameSplitter(), new H264Decoder() },
			new Format[] { new VideoFormat("H264/MULTIFRAMES"), new VideoFormat("H264") });
		// JMF hands each buffer back to the depacketizer, and its connection stops on a format change.
		for (int i = 0; i < units.size(); i++)
		{
			// Every depacketized unit must carry either no format or exactly H264/MULTIFRAMES.
			Format f = ((Buffer) units.get(i)).getFormat();
			assertTrue("format " + f, f == null || f.equals(new VideoFormat("H264/MULTIFRAMES")));
		}

		assertTrue("pictures: " + pictures.size(), pictures.size() >= 2);
		Buffer picture = (Buffer) pictures.get(0);
		RGBFormat rgb = (RGBFormat) picture.getFormat();
		assertEquals(64, rgb.getSize().width);
		assertEquals(48, rgb.getSize().height);
		int[] pixels = (int[]) picture.getData();
		// Row 24, column 32 is the centre of the 64x48 picture. Each channel is checked within 10
		// of the expected value, because decoding is lossy.
		int p = pixels[24 * 64 + 32];
		assertNear(0x30, (p >> 16) & 0xFF);
		assertNear(0x60, (p >> 8) & 0xFF);
		assertNear(0xC0, p & 0xFF);
	}

	@Test
	public void aacToneFromTheRtpDepacketizer() throws Exception
	{
		byte[] adts = read("tone.aac");
		List packets = new ArrayList();
		for (int pos = 0; pos < adts.length; )
		{
			// The ADTS frame length is 13 bits spread over bytes 3 to 5, and it counts the 7-byte
			// header. For a 310-byte frame, the access unit au is 303 bytes.
			int frameLength = ((adts[pos + 3] & 3) << 11) | ((adts[pos + 4] & 0xFF) << 3) | ((adts[pos + 5] & 0xFF) >> 5);
			int au = frameLength - 7;
			byte[] payload = new byte[4 + au];
			// AU-headers-length in bits, 16 for one AU-header. Bytes 0 and 1 hold it big-endian,
			// so byte 0 stays zero.
			payload[1] = 16;
			// The AU-header has the size in 13 bits followed by a 3-bit index of zero. For au =
			// 303, byte 2 is 303 >> 5 = 9, and byte 3 is the low 8 bits of 303 << 3 = 2424, which
			// is 120.
			payload[2] = (byte) (au >> 5);
			payload[3] = (byte) (au << 3);
			System.arraycopy(adts, pos + 7, payload, 4, au);
			packets.add(rtp(payload, 0, payload.length, true));
			pos += frameLength;
		}
		List frames = chain(packets, new Codec[] { new com.briberia.streaming.tools.media.codec.audio.aac.RTPDepacketizer() },
			new Format[] { new AudioFormat("MPEG4-GENERIC/RTP", 48000, 16, 2) });
		// The ADTS header put in front declares the stream's object type, AAC LC, as the encoder's own header does.
		Buffer first = (Buffer) frames.get(0);
		// Compares the top two bits of byte 2 of the rebuilt header with those of the file's first
		// header.
		assertEquals(adts[2] & 0xC0, ((byte[]) first.getData())[first.getOffset() + 2] & 0xC0);
		Format[] aac = { new AudioFormat("MPEG4-GENERIC", 48000, 16, 2) };
		assertTone(chain(frames, new Codec[] { new AACDecoder() }, aac), 48000, 0.2);
		// All the frames of one buffer are decoded, not only the first.
		assertTone(chain(Collections.singletonList(rtp(adts, 0, adts.length, true)), new Codec[] { new AACDecoder() }, aac), 48000, 0.2);
	}

	@Test
	public void mpegAudioLayersTwoAndThreeFromTheRtpDepacketizer() throws Exception
	{
		// One decoder for all: closed and opened again, it decodes the same layer again.
		String[] files = { "tone.mp2", "tone.mp3", "tone.mp3" };
		// Created once outside the loop; chain opens and closes it for each file.
		MPGDecoder decoder = new MPGDecoder();
		for (int i = 0; i < files.length; i++)
		{
			byte[] frames = read(files[i]);
			List packets = new ArrayList();
			MPAHeader header = new MPAHeader();
			// The step uses bitsInFrame as filled in by getHeader in the loop body, so pos moves
			// by exactly one frame's byte length.
			for (int pos = 0; pos < frames.length; pos += header.bitsInFrame >> 3)
			{
				assertTrue(new MPAParse().getHeader(header, frames, pos, frames.length - pos) <= 1);
				// The four zero bytes in front form the MPEG audio RTP payload header with a
				// fragment offset of zero, so each packet holds one whole frame.
				byte[] payload = new byte[4 + (header.bitsInFrame >> 3)];
				System.arraycopy(frames, pos, payload, 4, payload.length - 4);
				packets.add(rtp(payload, 0, payload.length, true));
			}
			List pcm = chain(packets, new Codec[] {
				new com.briberia.streaming.tools.media.codec.audio.mpg.RTPDepacketizer(), decoder },
				new Format[] { new AudioFormat("mpegaudio/rtp", 44100, 16, 2), new AudioFormat("mpegaudio", 44100, 16, 2) });
			assertTone(pcm, 44100, 0.2);
		}
	}

	/** The LINEAR buffers hold about the duration of a 1 kHz stereo tone (left channel checked). */
	private static void assertTone(List pcm, int rate, double seconds)
	{
		// bytes is summed over all buffers; crossings and positive carry on across buffer
		// boundaries, so a wave split between two buffers is not counted twice.
		int bytes = 0, crossings = 0, peak = 0;
		boolean positive = false;
		for (int i = 0; i < pcm.size(); i++)
		{
			Buffer b = (Buffer) pcm.get(i);
			AudioFormat af = (AudioFormat) b.getFormat();
			assertEquals(AudioFormat.LINEAR, af.getEncoding());
			assertEquals(16, af.getSampleSizeInBits());
			assertEquals(2, af.getChannels());
			assertEquals(rate, (int) af.getSampleRate());
			byte[] d = (byte[]) b.getData();
			// Steps one 4-byte stereo frame at a time and reads only its first 16-bit
			// little-endian sample, the left channel.
			for (int k = b.getOffset(); k + 3 < b.getOffset() + b.getLength(); k += 4)
			{
				short s = (short) ((d[k] & 0xFF) | (d[k + 1] << 8));
				// Crossings of +-1000 only, so that the encoder's quiet lead-in counts none.
				if (positive ? s < -1000 : s > 1000)
				{
					crossings++;
					positive = !positive;
				}
				peak = Math.max(peak, Math.abs(s));
			}
			bytes += b.getLength();
		}
		// Four bytes per stereo frame. For 0.2 s at 48000 Hz, 38400 bytes give 0.2 s, and anything
		// between 0.14 and 0.3 s passes.
		double decoded = bytes / 4.0 / rate;
		assertTrue("seconds decoded: " + decoded, decoded > seconds * 0.7 && decoded < seconds * 1.5);
		assertTrue("peak " + peak, peak > 2000);
		// The whole tone came out: 1000 periods a second, whatever lead-in the decoder adds.
		assertTrue("periods " + crossings / 2, Math.abs(crossings / 2 - 1000 * seconds) < 10);
	}

	private static void assertNear(int expected, int actual)
	{
		// Allows up to 10 in either direction.
		assertTrue("expected about " + expected + ", was " + actual, Math.abs(expected - actual) <= 10);
	}

	/** Pushes the buffers through the codecs, as a JMF Processor chain does. */
	private static List chain(List buffers, Codec[] codecs, Format[] inputs) throws Exception
	{
		for (int i = 0; i < codecs.length; i++)
		{
			// Each stage must accept its input format unchanged, and it takes the first output
			// format it offers.
			assertEquals(inputs[i], codecs[i].setInputFormat(inputs[i]));
			codecs[i].setOutputFormat(codecs[i].getSupportedOutputFormats(inputs[i])[0]);
			codecs[i].open();
			List outs = new ArrayList();
			for (int k = 0; k < buffers.size(); k++)
			{
				Buffer in = (Buffer) buffers.get(k);
				int rc;
				// process is called again on the same input for as long as the codec reports that
				// it has not used all of it, so one input can give several outputs.
				do
				{
					Buffer out = new Buffer();
					rc = codecs[i].process(in, out);
					// Only outputs that were filled, did not fail and are not marked discard are
					// passed on.
					if ((rc & (PlugIn.OUTPUT_BUFFER_NOT_FILLED | PlugIn.BUFFER_PROCESSED_FAILED)) == 0 && !out.isDiscard())
						outs.add(out);
				}
				while ((rc & PlugIn.INPUT_BUFFER_NOT_CONSUMED) != 0);
			}
			codecs[i].close();
			// The outputs of this stage become the inputs of the next stage.
			buffers = outs;
		}
		return buffers;
	}

	/**
	 * Static, so it is shared by all tests and not reset between them.
	 */
	private static int sequence = 0;

	/** An RTP packet as JMF hands it on: the payload after 12 bytes of header. */
	private static Buffer rtp(byte[] data, int off, int len, boolean marker)
	{
		// The payload is copied behind 12 unused bytes, and the offset is set to 12 so the buffer
		// looks like a received RTP packet.
		byte[] packet = new byte[12 + len];
		System.arraycopy(data, off, packet, 12, len);
		Buffer b = new Buffer();
		b.setData(packet);
		b.setOffset(12);
		b.setLength(len);
		b.setSequenceNumber(sequence++);
		// Taken after the increment, so the packet with sequence 0 has time stamp 3000, and each
		// packet is 3000 after the one before.
		b.setTimeStamp(sequence * 3000);
		b.setFlags(Buffer.FLAG_RTP_TIME | (marker ? Buffer.FLAG_RTP_MARKER : 0));
		return b;
	}

	/**
	 * Returns the index of the first 00 00 01 or 00 00 00 01 at or after from, or d.length if
	 * there is none. The bound i + 3 < d.length keeps the d[i + 3] read in range.
	 */
	private static int nextStartCode(byte[] d, int from)
	{
		for (int i = from; i + 3 < d.length; i++)
			if (d[i] == 0 && d[i + 1] == 0 && (d[i + 2] == 1 || (d[i + 2] == 0 && d[i + 3] == 1)))
				return i;
		return d.length;
	}

	private static byte[] read(String name) throws Exception
	{
		// Resources are looked up under /decoders/ on the test classpath.
		InputStream in = DecodersTest.class.getResourceAsStream("/decoders/" + name);
		byte[] data = new byte[in.available()];
		// Reads in one call a buffer sized by available() and asserts that the whole count
		// arrived.
		assertEquals(data.length, in.read(data));
		in.close();
		return data;
	}
}
