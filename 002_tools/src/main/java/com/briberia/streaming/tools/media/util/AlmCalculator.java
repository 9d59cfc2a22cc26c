package com.briberia.streaming.tools.media.util;

import com.briberia.streaming.tools.MTRawDataConsumer;
import com.briberia.streaming.tools.MTRawDataProducer;

import java.util.Vector;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

/**
 * Computes the levels of linear audio buffers and hands them to its consumers as mtralm records.
 * <p>
 * mtralm record: a 4-byte header followed by count 5-byte entries.
 * <ul>
 * <li>header byte 0: version (2) in bits 7-6, entry count in bits 5-0 (0 is read as one entry);
 * bytes 1..3 are reserved (0).</li>
 * <li>entry: four 10-bit values v0..v3. Bytes 0..3 hold their low 8 bits, byte 4 their high 2 bits,
 * v0 in bits 7-6 down to v3 in bits 1-0.
 * v0, v1 = level of the left and right channel, as dBFS * 10 + 1023 (1023 = 0 dBFS, 0 = silence
 * or -102.3 dBFS and below); v2 = left/right phase correlation, 0 = -1, 512 = 0, 1023 = +1;
 * v3 = flags FLAG_OVERLOAD_LEFT, FLAG_OVERLOAD_RIGHT (a full-scale sample), FLAG_MONO (one channel,
 * given as left and right).</li>
 * </ul>
 * Levels are peak levels with PPM-like ballistics: immediate rise, fall of 20 dB in 1.7 s.
 */
public class AlmCalculator implements MTRawDataProducer {

	private static final Logger log = Logger.getLogger(AlmCalculator.class);

	public static final int VERSION = 2;

	public static final int HEADER_SIZE = 4;

	public static final int ENTRY_SIZE = 5;

	/** Level value of 0 dBFS */
	public static final int LEVEL_0DBFS = 1023;

	public static final int FLAG_OVERLOAD_LEFT = 1;

	public static final int FLAG_OVERLOAD_RIGHT = 2;

	public static final int FLAG_MONO = 4;

	private static final double DECAY_DB_PER_SECOND = 20 / 1.7;

	private Vector consumers = new Vector();

	private byte[] record = new byte[HEADER_SIZE + ENTRY_SIZE];

	private double[] lastDBFS = new double[] { -200, -200 };

	public AlmCalculator() {
	}

	public void addConsumer(MTRawDataConsumer consumer) {
		if (!consumers.contains(consumer)) {
			consumers.add(consumer);
		}
	}

	public boolean isConsumer(MTRawDataConsumer consumer) {
		return consumers.contains(consumer);
	}

	public void removeConsumer(MTRawDataConsumer consumer) {
		consumers.remove(consumer);
	}

	/**
	 * Computes the levels of one buffer of linear audio (8 to 32 bits, any sign and endianness)
	 * and sends one record to every consumer.
	 */
	public void processData(Buffer buffer) {
		if (!(buffer.getFormat() instanceof AudioFormat) || !(buffer.getData() instanceof byte[])) {
			return;
		}
		AudioFormat fmt = (AudioFormat) buffer.getFormat();
		int bytes = fmt.getSampleSizeInBits() > 0 ? (fmt.getSampleSizeInBits() + 7) / 8 : 2;
		int channels = fmt.getChannels() > 0 ? fmt.getChannels() : 1;
		boolean bigEndian = fmt.getEndian() == AudioFormat.BIG_ENDIAN;
		boolean signed = fmt.getSigned() != AudioFormat.UNSIGNED && (bytes > 1 || fmt.getSigned() == AudioFormat.SIGNED);
		byte[] data = (byte[]) buffer.getData();
		int frames = buffer.getLength() / (bytes * channels);
		if (frames == 0) {
			return;
		}
		long full = 1L << (bytes * 8 - 1);
		long[] peak = new long[2];
		double sumLR = 0, sumLL = 0, sumRR = 0;
		int flags = channels == 1 ? FLAG_MONO : 0;
		for (int f = 0; f < frames; f++) {
			int pos = buffer.getOffset() + f * bytes * channels;
			long l = sample(data, pos, bytes, bigEndian, signed);
			long r = channels == 1 ? l : sample(data, pos + bytes, bytes, bigEndian, signed);
			peak[0] = Math.max(peak[0], Math.abs(l));
			peak[1] = Math.max(peak[1], Math.abs(r));
			sumLR += (double) l * r;
			sumLL += (double) l * l;
			sumRR += (double) r * r;
		}
		double seconds = buffer.getDuration() > 0 ? buffer.getDuration() / 1e9 : frames / fmt.getSampleRate();
		int[] values = new int[4];
		for (int c = 0; c < 2; c++) {
			if (peak[c] >= full - 1) {
				flags |= c == 0 ? FLAG_OVERLOAD_LEFT : FLAG_OVERLOAD_RIGHT;
			}
			double dB = peak[c] == 0 ? -200 : 20 * Math.log10((double) peak[c] / (full - 1));
			lastDBFS[c] = Math.max(dB, lastDBFS[c] - DECAY_DB_PER_SECOND * seconds);
			values[c] = toLevel(lastDBFS[c]);
		}
		double corr = (sumLL > 0 && sumRR > 0) ? sumLR / Math.sqrt(sumLL * sumRR) : 0;
		values[2] = (int) Math.round((corr + 1) * 1023 / 2);
		values[3] = flags;

		record[0] = (byte) ((VERSION << 6) | 1);
		writeEntry(record, HEADER_SIZE, values);
		Object[] cs = consumers.toArray();
		for (int i = 0; i < cs.length; i++) {
			try {
				((MTRawDataConsumer) cs[i]).updateData(record, 0, record.length);
			} catch (RuntimeException e) {
				log.warn("processData - consumer failed: " + e);
			}
		}
	}

	/**
	 * Reads one sample as a signed value centred on 0.
	 */
	private static long sample(byte[] data, int pos, int bytes, boolean bigEndian, boolean signed) {
		long v = 0;
		for (int i = 0; i < bytes; i++) {
			v = (v << 8) | (data[pos + (bigEndian ? i : bytes - 1 - i)] & 0xff);
		}
		int shift = 64 - bytes * 8;
		return signed ? (v << shift) >> shift : v - (1L << (bytes * 8 - 1));
	}

	/**
	 * @return the level value of a dBFS level, 0..1023
	 */
	public static int toLevel(double dBFS) {
		return (int) Math.max(0, Math.min(LEVEL_0DBFS, Math.round(dBFS * 10 + LEVEL_0DBFS)));
	}

	/**
	 * @return the dBFS of a level value; negative infinity for 0
	 */
	public static double toDBFS(int level) {
		return level <= 0 ? Double.NEGATIVE_INFINITY : (level - LEVEL_0DBFS) / 10.0;
	}

	/**
	 * Packs the four 10-bit values of an entry at data[offset..offset+4].
	 */
	public static void writeEntry(byte[] data, int offset, int[] values) {
		int high = 0;
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) values[i];
			high |= ((values[i] >> 8) & 3) << (6 - 2 * i);
		}
		data[offset + 4] = (byte) high;
	}

	/**
	 * Unpacks the four 10-bit values of the entry at data[offset..offset+4].
	 */
	public static void readEntry(byte[] data, int offset, int[] values) {
		int high = data[offset + 4] & 0xff;
		for (int i = 0; i < 4; i++) {
			values[i] = (((high >> (6 - 2 * i)) & 3) << 8) | (data[offset + i] & 0xff);
		}
	}
}
