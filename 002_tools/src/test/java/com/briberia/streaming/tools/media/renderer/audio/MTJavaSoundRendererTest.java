package com.briberia.streaming.tools.media.renderer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.media.Buffer;
import javax.media.PlugIn;
import javax.media.format.AudioFormat;

import org.junit.Test;

public class MTJavaSoundRendererTest {

	@Test
	public void playsBuffersWithUnknownDuration() throws Exception {
		MTJavaSoundRenderer r = new MTJavaSoundRenderer();
		AudioFormat fmt = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
		assertTrue(r.setInputFormat(fmt) != null);
		r.open();
		try {
			r.start();
			// 1 s of 40 ms buffers stamped from 1 s on, duration unknown. Like JMF, each is handed
			// in as two slices of the same Buffer.
			for (int i = 0; i < 25; i++) {
				Buffer b = new Buffer();
				b.setFormat(fmt);
				b.setData(new byte[640]);
				b.setTimeStamp(1000000000L + i * 40000000L);
				for (int off = 0; off < 640; off += 320) {
					b.setOffset(off);
					b.setLength(320);
					assertEquals(PlugIn.BUFFER_PROCESSED_OK, r.process(b));
					assertEquals(Buffer.TIME_UNKNOWN, b.getDuration());
				}
			}
			// the clock follows the buffers played
			long end = System.currentTimeMillis() + 5000;
			while (r.getMediaNanoseconds() < 1100000000L && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertTrue("clock " + r.getMediaNanoseconds(), r.getMediaNanoseconds() >= 1100000000L);
		} finally {
			r.stop();
			r.close();
		}
	}
}
