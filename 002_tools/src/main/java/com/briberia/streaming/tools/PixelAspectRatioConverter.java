package com.briberia.streaming.tools;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Conversion class for changing the aspect ratio of come video frames in JPEG format.
 * Once initialized, this class can be kept for as long as necessary to process
 * any number of frames. To make sure that no files remain open or other
 * related problems arise, the dispose() method should be called to clean up.
 */
public class PixelAspectRatioConverter {
	// Conversion object.
	private AffineTransformOp transOp;

	/**
	 * Constructor - initializes object for conversion of one certain aspect ratio.
	 *
	 * @param ratio The conversion ratio to use for stretching the image in a horizontal direction.
	 */
	public PixelAspectRatioConverter(double ratio) {
		// Setup the transformation object with a scaling factor that will stretch the pixels horizontally as requested.
		if (ratio <= 0.0D) {
			// A ratio of zero would collapse the width and a negative ratio would mirror the
			// image, so both are rejected.
			throw new IllegalArgumentException("Invalid conversion ratio");
		}
		// The matrix scales x by ratio and leaves y unchanged. For example, a ratio of 1.5 turns a
		// 720x576 frame into about 1080x576.
		AffineTransform trans = new AffineTransform(ratio, 0, 
										                                       0, 1,
										                                       0, 0);
		transOp = new AffineTransformOp(trans, AffineTransformOp.TYPE_BILINEAR);
	}

	/**
	 * Disposes any objects that were used for conversion.
	 */
	public void dispose() {
		// After this, convertJpeg throws IllegalStateException.
		transOp = null;
	}

	/**
	 * Processes JPEG data to yield image data that have square pixels.
	 *
	 * @param bImage The JPEG image data to convert to square pixels.
	 *
	 * @return Converted image data in the form of a JPEG frame.
	 *
	 * @throws IllegalStateException If the class is used after disposal.
	 *
	 * @throws IOException If any operation during conversion fails.
	 */
	public byte[] convertJpeg(byte[] bImage) throws IOException {
		if (transOp == null) {
			throw new IllegalStateException("Object already disposed?");
		}
		// setup input and create layer for conversion work
		ByteArrayInputStream inputStream = new ByteArrayInputStream(bImage);
		// If no ImageIO reader recognizes the bytes, read returns null and an IOException is
		// thrown.
		BufferedImage srcImage = ImageIO.read(inputStream);
		if (srcImage == null) {
			throw new IOException("Unrecognized image data");
		}
		BufferedImage dest = transOp.createCompatibleDestImage(srcImage, srcImage.getColorModel());
		// do the conversion
		transOp.filter(srcImage, dest);
		// setup output and data sink
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
		// The frame is re-encoded with ImageIO's default JPEG settings.
		ImageIO.write(dest, "jpeg", baos);
		return baos.toByteArray();
	}
}
