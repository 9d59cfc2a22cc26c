/*
 * Feeds five RTP JPEG packets carrying a timecode comment segment through a JPEGTimecodeEffect
 * that a TimecodeDisplayUI was built on. It then reads the display's private attributed string by
 * reflection. The display must show the timecode of the last packet processed.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui.timecode;

import static org.junit.Assert.assertEquals;

import com.briberia.streaming.tools.media.effect.video.JPEGTimecodeEffect;

import java.lang.reflect.Field;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.media.Buffer;
import javax.media.format.VideoFormat;

import org.junit.Test;

public class TimecodeDisplayUITest {

	@Test
	public void frameTimecodeFromTheEffectIsShown() throws Exception {
		JPEGTimecodeEffect effect = new JPEGTimecodeEffect();
		TimecodeDisplayUI ui = new TimecodeDisplayUI(effect);
		// The input format is set before any process call; these are RTP JPEG packets.
		effect.setInputFormat(new VideoFormat(VideoFormat.JPEG_RTP));
		// Frames 10 to 14 of 01:02:03, each a last packet carrying the COM timecode segment
		for (int f = 0x10; f <= 0x14; f++) {
			Buffer in = new Buffer();
			in.setData(new byte[] { 1, 2, (byte) 0xFF, (byte) 0xFE, 0, 8, 'T', 'C', 0x01, 0x02, 0x03, (byte) f, (byte) 0xFF, (byte) 0xD9 });
			// The length covers all 14 bytes, including the trailing end marker.
			in.setLength(14);
			// The marker flag makes each buffer the last packet of its frame.
			in.setFlags(Buffer.FLAG_RTP_MARKER);
			effect.process(in, new Buffer());
		}
		// The shown string is read through the private timecodeString field, since no accessor is
		// used here.
		Field field = TimecodeDisplayUI.class.getDeclaredField("timecodeString");
		field.setAccessible(true);
		AttributedCharacterIterator it = ((AttributedString) field.get(ui)).getIterator();
		StringBuffer sb = new StringBuffer();
		for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next()) {
			sb.append(c);
		}
		// Each byte appears as two hex digits, so the last frame byte 0x14 reads as "14".
		assertEquals("01:02:03:14", sb.toString());
	}
}
