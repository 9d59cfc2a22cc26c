/*
 * Decodes each JPEG frame with ImageIO into a 32-bit RGB int array. process passes EOM or
 * discarded input on empty through passEmpty, decodes the bytes, then lets MTCodec's rgbPixels fit
 * the output format and pixel array to the picture and outputRGB fill the output buffer.
 */
package com.briberia.streaming.tools.media.codec.video.jpeg;

import com.briberia.streaming.tools.media.codec.MTCodec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.VideoFormat;

import org.apache.log4j.Logger;

/**
 * JPEG to 32-bit RGB, so that JPEG video (JPEG/RTP) can be drawn by the lightweight video renderer
 * under the viewers' overlays; the cross-platform JMF only has a heavyweight JPEG renderer.
 */
public class JPEGDecoder extends MTCodec
{
	private static final Logger log = Logger.getLogger(JPEGDecoder.class);

	public JPEGDecoder()
	{
		supportedInputFormats = new Format[] { new VideoFormat(VideoFormat.JPEG) };
		// A null size and an unspecified rate offer RGB of any size before the input is known.
		supportedOutputFormats = new Format[] { rgbFormat(null, Format.NOT_SPECIFIED) };
	}

	public String getName()
	{
		return "JPEG Decoder";
	}

	/**
	 * Once the input is known, the offered RGB output takes its size and rate, e.g. 640x480 gives
	 * a format of 307200 ints.
	 */
	protected Format[] getMatchingOutputFormats(Format in)
	{
		VideoFormat vf = (VideoFormat) in;
		return new Format[] { rgbFormat(vf.getSize(), vf.getFrameRate()) };
	}

	public int process(Buffer in, Buffer out)
	{
		if (passEmpty(in, out))
			return BUFFER_PROCESSED_OK;
		BufferedImage img;
		try {
			img = ImageIO.read(new ByteArrayInputStream((byte[]) in.getData(), in.getOffset(), in.getLength()));
		} catch (IOException e) {
			img = null;
		}
		// ImageIO.read gives null when no reader accepts the bytes, so an unreadable frame is
		// dropped rather than failing the stream.
		if (img == null) {
			log.debug("process - frame not decoded");
			out.setDiscard(true);
			return OUTPUT_BUFFER_NOT_FILLED;
		}
		int w = img.getWidth(), h = img.getHeight();
		int[] pixels = rgbPixels(out, w, h);
		img.getRGB(0, 0, w, h, pixels, 0, w);
		return outputRGB(in, out, pixels, w, h);
	}
}
