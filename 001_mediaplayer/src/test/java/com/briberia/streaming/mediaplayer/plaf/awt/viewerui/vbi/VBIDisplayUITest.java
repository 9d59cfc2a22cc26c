/*
 * Builds one XDS content-advisory packet with a checksum and odd parity, feeds it to a
 * VBIDisplayUI, and paints into a 320x240 image. Any pure green pixel counts as the rating text
 * being drawn. The UI is disposed in a finally block.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi;

import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class VBIDisplayUITest {

	@Test
	public void vchipRatingTextIsDrawnInsideTheComponent() {
		VBIDisplayUI ui = new VBIDisplayUI();
		ui.init(1);
		try {
			ui.setSize(320, 240);
			// XDS content advisory (class current, type 5): MPA PG, then end code and checksum
			int[] codes = { 0x01, 0x05, 0x42, 0x40 };
			// The sum starts at the end code 0x0F. With the codes it is 0x97, so the checksum is
			// -0x97 & 0x7F = 0x69, and 0x97 + 0x69 = 0x100 has zero low seven bits.
			int sum = 0x0F;
			byte[] data = new byte[codes.length + 2];
			for (int i = 0; i < codes.length; i++) {
				sum += codes[i];
				data[i] = (byte) codes[i];
			}
			data[4] = 0x0F;
			data[5] = (byte) (-sum & 0x7F);
			for (int i = 0; i < data.length; i++) {
				// Before this step every byte is at most 0x7F. Setting bit 7 when the bit count is
				// even gives each byte odd parity.
				data[i] |= Integer.bitCount(data[i]) % 2 == 0 ? 0x80 : 0; // odd parity
			}
			ui.vbiData(data);

			BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			ui.paint(g);
			g.dispose();
			// The scan stops at the first pixel equal to opaque 0xFF00FF00.
			boolean green = false;
			for (int y = 0; y < 240 && !green; y++) {
				for (int x = 0; x < 320 && !green; x++) {
					green = img.getRGB(x, y) == 0xFF00FF00;
				}
			}
			assertTrue("the rating text is visible", green);
		} finally {
			ui.dispose();
		}
	}
}
