/*
 * Feeds PCM buffers to the audio level calculator and decodes the record it hands to its consumer.
 * Each feed is expected to yield one record with a single entry holding left level, right level,
 * correlation and flags. A stereo tone, then silence, then an 8-bit mono buffer check level
 * scaling, decay, correlation and flags.
 */
package com.briberia.streaming.tools.media.util;

import static org.junit.Assert.assertEquals;

import com.briberia.streaming.tools.MTRawDataConsumer;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.junit.Test;

public class AlmCalculatorTest {

	/**
	 * Copy of the most recent record passed to the consumer.
	 */
	private byte[] last;

	private AlmCalculator newCalculator() {
		AlmCalculator calc = new AlmCalculator();
		calc.addConsumer(new MTRawDataConsumer() {
			public void updateData(byte[] data, int offset, int len) {
				last = new byte[len];
				System.arraycopy(data, offset, last, 0, len);
			}
		});
		return calc;
	}

	private int[] feed(AlmCalculator calc, AudioFormat fmt, byte[] data) {
		Buffer b = new Buffer();
		b.setFormat(fmt);
		b.setData(data);
		b.setLength(data.length);
		calc.processData(b);
		// One buffer must give exactly one header and one entry, with 0x81 in its first byte.
		assertEquals(AlmCalculator.HEADER_SIZE + AlmCalculator.ENTRY_SIZE, last.length);
		assertEquals(0x81, last[0] & 0xff);
		int[] v = new int[4];
		AlmCalculator.readEntry(last, AlmCalculator.HEADER_SIZE, v);
		return v;
	}

	@Test
	public void levelsOfKnownTone() {
		AlmCalculator calc = newCalculator();
		// 1 kHz at 48 kHz, 20 ms: left at -20 dBFS, right at full scale in opposite phase
		AudioFormat stereo = new AudioFormat(AudioFormat.LINEAR, 48000, 16, 2, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
		byte[] pcm = new byte[960 * 4];
		for (int i = 0; i < 960; i++) {
			double s = Math.sin(2 * Math.PI * 1000 * i / 48000);
			// 3277 is a tenth of 32767, which is -20 dBFS; the right channel has full amplitude
			// and inverted sign. 960 frames at 48 kHz are 20 ms, 20 whole periods.
			int l = (int) Math.round(3277 * s), r = (int) Math.round(-32767 * s);
			pcm[4 * i] = (byte) l; pcm[4 * i + 1] = (byte) (l >> 8);
			pcm[4 * i + 2] = (byte) r; pcm[4 * i + 3] = (byte) (r >> 8);
		}
		int[] v = feed(calc, stereo, pcm);
		// 200 below 0 dBFS for 20 dB, so the level runs in tenths of a dB.
		assertEquals(AlmCalculator.LEVEL_0DBFS - 200, v[0]);
		assertEquals(AlmCalculator.LEVEL_0DBFS, v[1]);
		assertEquals(0, v[2]); // correlation -1
		assertEquals(AlmCalculator.FLAG_OVERLOAD_RIGHT, v[3]);

		// silence next: the levels fall by 20 dB in 1.7 s, here 0.2 s
		v = feed(calc, stereo, new byte[9600 * 4]);
		// 9600 frames are 0.2 s; 20 dB in 1.7 s gives about 2.4 dB, that is 24 units.
		assertEquals(AlmCalculator.LEVEL_0DBFS - 200 - 24, v[0]);
		// Correlation maps -1..+1 onto 0..1023, so no signal gives the middle, 512.
		assertEquals(512, v[2]);

		// 8-bit unsigned mono at half scale
		AudioFormat mono8 = new AudioFormat(AudioFormat.LINEAR, 8000, 8, 1, AudioFormat.NOT_SPECIFIED, AudioFormat.UNSIGNED);
		// Unsigned bytes centred on 128 give +64, -64, 0, +64, so the peak is 64 of 127.
		v = feed(newCalculator(), mono8, new byte[] { (byte) 0xc0, (byte) 0x40, (byte) 0x80, (byte) 0xc0 });
		assertEquals(AlmCalculator.toLevel(20 * Math.log10(64 / 127.0)), v[0]);
		assertEquals(v[0], v[1]);
		assertEquals(1023, v[2]); // mono: correlation +1
		assertEquals(AlmCalculator.FLAG_MONO, v[3]);
	}
}
