package com.briberia.streaming.tools.media.effect.video;

import javax.media.Buffer;
import javax.media.Effect;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;

import org.apache.log4j.Logger;

/**
 * Passes JPEG/RTP packets through unchanged and hands the timecode of each frame to its Listener.
 * <p>
 * <b>Where a frame carries its timecode.</b> The sender writes a JPEG comment marker segment,
 * 10 bytes long:
 * <pre>
 *   FF FE 00 08 'T' 'C' hh mm ss ff
 * </pre>
 * i.e. COM marker, segment length 8 (the length field included), the ASCII signature "TC", then
 * hours, minutes, seconds and frames as two-digit BCD bytes (SMPTE 12M order; flag bits above the
 * tens digit are allowed, e.g. the drop-frame bit 0x40 of the frames byte). The segment goes right
 * before the EOI marker (FF D9), after the entropy-coded data of the scan. An RFC 2435 packetizer
 * sends the bytes that follow the scan header, so the segment reaches the receiver in the last
 * RTP packet(s) of the frame; inside entropy-coded data FF FE cannot occur otherwise.
 * <p>
 * The effect searches every packet of a frame (a segment split between two packets is found too).
 * At the packet with the RTP marker bit, the frame's last, it calls
 * {@link Listener#timecode(byte[])} with the 4 bytes hh mm ss ff, or with null when the frame had
 * no such segment.
 */
public class JPEGTimecodeEffect implements Effect {

	private static final Logger log = Logger.getLogger(JPEGTimecodeEffect.class);

	static String PLUGIN_NAME = "JPEG Timecode Effect";

	/** The marker segment before the 4 timecode bytes. */
	private static final byte[] SIGNATURE = { (byte) 0xFF, (byte) 0xFE, 0x00, 0x08, 'T', 'C' };
	private static final int SEGMENT_LENGTH = SIGNATURE.length + 4;

	/** Receives the timecode of each frame. */
	public interface Listener {
		/**
		 * @param data hh, mm, ss, ff as BCD bytes, or null for a frame without timecode
		 */
		public void timecode(byte[] data);
	}

	private final Format[] supportedFormats = new Format[] { new VideoFormat(VideoFormat.JPEG_RTP) };

	private Format inFormat;

	private Listener listener;

	/** The timecode found in the current frame so far, or null. */
	private byte[] frameTimecode;

	/** The last bytes of the previous packet of the frame, so a split segment is found. */
	private byte[] tail = new byte[0];

	public JPEGTimecodeEffect() {
	}

	public void setTimecodeListener(Listener l) {
		listener = l;
	}

	/** True when the given track format matches one of the supported ones. */
	public static boolean matches(Format input, Format supported[]) {
		for (int i = 0; i < supported.length; i++) {
			if (input.matches(supported[i]))
				return true;
		}
		return false;
	}

	public String getName() {
		return PLUGIN_NAME;
	}

	public Format[] getSupportedInputFormats() {
		return supportedFormats;
	}

	public Format[] getSupportedOutputFormats(Format in) {
		if (in == null) {
			return supportedFormats;
		}
		return matches(in, supportedFormats) ? new Format[] { in } : new Format[0];
	}

	public Format setInputFormat(Format format) {
		log.debug("setInputFormat - " + format);
		if (!matches(format, supportedFormats))
			return null;
		inFormat = format;
		return format;
	}

	public Format setOutputFormat(Format format) {
		log.debug("setOutputFormat - " + format);
		// Pass-through: the output is the input format.
		if (!matches(format, supportedFormats))
			return null;
		return inFormat != null ? inFormat : format;
	}

	public void open() throws ResourceUnavailableException {
	}

	public void close() {
	}

	public void reset() {
		frameTimecode = null;
		tail = new byte[0];
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Object getControl(String controlType) {
		return getClass().getName().equals(controlType) ? this : null;
	}

	public int process(Buffer inBuffer, Buffer outBuffer) {
		if (!inBuffer.isEOM() && !inBuffer.isDiscard() && inBuffer.getData() instanceof byte[]) {
			scan((byte[]) inBuffer.getData(), inBuffer.getOffset(), inBuffer.getLength());
			if ((inBuffer.getFlags() & Buffer.FLAG_RTP_MARKER) != 0) {
				Listener l = listener;
				if (l != null) {
					l.timecode(frameTimecode);
				}
				reset();
			}
		}
		// swap data rather than copying it
		outBuffer.copy(inBuffer, true);
		return BUFFER_PROCESSED_OK;
	}

	private void scan(byte[] data, int offset, int length) {
		// Searched: the tail of the previous packet followed by this packet.
		byte[] buf = new byte[tail.length + length];
		System.arraycopy(tail, 0, buf, 0, tail.length);
		System.arraycopy(data, offset, buf, tail.length, length);
		for (int i = 0; i + SEGMENT_LENGTH <= buf.length; i++) {
			int j = 0;
			while (j < SIGNATURE.length && buf[i + j] == SIGNATURE[j]) {
				j++;
			}
			if (j == SIGNATURE.length) {
				frameTimecode = new byte[4];
				System.arraycopy(buf, i + SIGNATURE.length, frameTimecode, 0, 4);
			}
		}
		int keep = Math.min(buf.length, SEGMENT_LENGTH - 1);
		tail = new byte[keep];
		System.arraycopy(buf, buf.length - keep, tail, 0, keep);
	}
}
