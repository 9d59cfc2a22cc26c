package com.briberia.streaming.tools.media.capture.VisionRGB;

import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;

import org.apache.log4j.Logger;

/**
 * Capture device info listing the formats available on a VisionRGB input
 */
public class RGBDeviceQuery extends CaptureDeviceInfo {
	
	private static final long serialVersionUID = -4877496556177861563L;
	private static final Logger log = Logger.getLogger(RGBDeviceQuery.class);
	
	private transient Capture capture;
	private transient Vector vecFormats = new Vector();
	protected transient Dimension[] sizes = Capture.INPUT_PIXEL_RATIO_FULL_CAPTURE_IMAGE_SIZES;

	/**
	 * Must match the name that getCaptureDevice looks up, or each open would register a fresh
	 * entry.
	 */
	public static String deviceName(int index) {
		return "rgb:VisionRGB:" + index;
	}

	/**
	 * A linear scan with Format.equals, so a format equal to one already held is skipped.
	 */
	private void addFormat(Format fin) {
		Enumeration enumeration = vecFormats.elements();

		while (enumeration.hasMoreElements()) {
			Format f = (Format)enumeration.nextElement();
			if (f.equals(fin)) {
				return;
			}
		}
		log.info("addFormat - Format added: " + fin);
		vecFormats.addElement(fin);
	}

	private void tryFormat(Capture capture, int palette, int width, int height) {
		Format f = capture.paletteToFormat(palette, new Dimension(width, height));
		if (f != null) {
			addFormat(f);
		}
	}

	private void init(Capture capture, int index) {
		name = deviceName(index);
		locator = new MediaLocator("rgb://" + index);

		// 6 palettes times 13 sizes. Pairs for which getFormat returns null are dropped by
		// tryFormat.
		for (int iPal = 0; iPal < Capture.RGBPIXELFORMAT_COUNT; iPal++) {
			for (int iSize = 0; iSize < sizes.length; iSize++) {
				tryFormat(capture, iPal, sizes[iSize].width, sizes[iSize].height);
			}
		}

		// The inherited formats array is sized to the number of distinct formats found.
		formats = new Format[vecFormats.size()];
		Enumeration enumeration = vecFormats.elements();

		int i = 0;
		while (enumeration.hasMoreElements()) {
			Format f = (Format)enumeration.nextElement();
			formats[i++] = f;
		}
	}

	public RGBDeviceQuery(Capture capture, int index) {
		init(capture, index);
	}

	/**
	 * Opens the input only long enough to scan its formats, then closes it. If no device info is
	 * registered yet, getCaptureDevice registers its own RGBDeviceQuery for the same index along
	 * the way.
	 */
	public RGBDeviceQuery(int index) {
		capture = Capture.getCaptureDevice(index);
		init(capture, index);
		capture.close();
	}
}
