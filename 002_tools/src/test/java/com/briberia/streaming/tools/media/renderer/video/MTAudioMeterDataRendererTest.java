package com.briberia.streaming.tools.media.renderer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl;
import com.briberia.streaming.tools.media.controls.MTOverloadCounterControl;
import com.briberia.streaming.tools.media.util.AlmCalculator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.media.Buffer;
import javax.media.PlugIn;
import javax.media.format.VideoFormat;

import org.junit.Test;

public class MTAudioMeterDataRendererTest {

	private MTAudioMeterDataRenderer renderer = new MTAudioMeterDataRenderer();

	private BufferedImage image = new BufferedImage(40, 103, BufferedImage.TYPE_INT_RGB);

	/** Record of the given entries (left, right levels) with the given count in byte 0 */
	private int process(int count, int... levels) {
		byte[] rec = new byte[AlmCalculator.HEADER_SIZE + AlmCalculator.ENTRY_SIZE * levels.length / 2];
		rec[0] = (byte) (0x80 | count);
		for (int i = 0; i < levels.length / 2; i++) {
			AlmCalculator.writeEntry(rec, 4 + 5 * i, new int[] { levels[2 * i], levels[2 * i + 1], 512, 0 });
		}
		Buffer b = new Buffer();
		b.setData(rec);
		b.setLength(rec.length);
		return renderer.process(b);
	}

	private Component paint() {
		Component c = renderer.getComponent();
		c.setSize(image.getWidth(), image.getHeight());
		Graphics g = image.getGraphics();
		c.paint(g);
		g.dispose();
		return c;
	}

	/** Lit pixels of the bar through column x */
	private int lit(int x) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			n += image.getRGB(x, y) == Color.GREEN.getRGB() ? 1 : 0;
		}
		return n;
	}

	private boolean counterShown() {
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.getRGB(x, y) == Color.RED.getRGB()) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void readsRecords() {
		assertTrue(renderer.setInputFormat(new VideoFormat("mtralm")) != null);
		MTAudioMeterRendererControl ctrl = (MTAudioMeterRendererControl) renderer.getControl(MTAudioMeterRendererControl.class.getName());
		MTOverloadCounterControl oc = (MTOverloadCounterControl) renderer.getControl(MTOverloadCounterControl.class.getName());
		ctrl.setEnableLabels(false);
		ctrl.setEnableTicks(false);
		ctrl.setEnablePhaseMeter(false);
		ctrl.setEnableOverloadCounter(false);
		ctrl.setMeterAlignment(1);
		Arrays.fill(ctrl.getAudioScale().getZoneColors(), Color.GREEN);

		// bars from y 4 to 99 (95 px) at x 2..7 and 10..15; the last of two entries counts:
		// -30 dBFS is at 50 of 99 on the dBFS scale, 0 dBFS at the top
		assertEquals(PlugIn.BUFFER_PROCESSED_OK, process(2, 1023, 1023, 723, 1023));
		paint();
		assertEquals(50 * 95 / 99, lit(4));
		assertEquals(95, lit(12));

		// a depacketized record: one entry, count 0
		assertEquals(PlugIn.BUFFER_PROCESSED_OK, process(0, 0, 923));
		paint();
		assertEquals(0, lit(4));
		assertEquals(Math.round(99 * 5 / 6.0) * 95 / 99, lit(12));

		// wrong version or length
		byte[] bad = new byte[9];
		Buffer b = new Buffer();
		b.setData(bad);
		b.setLength(9);
		assertEquals(PlugIn.BUFFER_PROCESSED_FAILED, renderer.process(b));
		assertEquals(PlugIn.BUFFER_PROCESSED_FAILED, process(2, 1023, 1023));

		// overload counters count each rise to the threshold (left at 40 of 99)
		ctrl.setEnableOverloadCounter(true);
		oc.setThreshold(0, 40);
		process(0, 723, 0);
		paint();
		assertTrue(counterShown());
		oc.reset();
		process(0, 723, 0);
		paint();
		assertFalse(counterShown());
		process(0, 600, 0);
		process(0, 723, 0);
		paint();
		assertTrue(counterShown());
	}
}
