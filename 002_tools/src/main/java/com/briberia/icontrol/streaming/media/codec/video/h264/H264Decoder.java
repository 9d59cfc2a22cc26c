/*
 * Decodes H.264 with FFmpeg, then converts each decoded frame from its own pixel format to BGRA at
 * the same size with swscale. It hands out the pixels as one int per pixel. The scaling context
 * and the BGRA buffer persist across calls and are rebuilt only when needed, and close frees the
 * context before the base decoder.
 */
package com.briberia.icontrol.streaming.media.codec.video.h264;

import java.nio.ByteOrder;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import com.briberia.icontrol.streaming.media.codec.FFmpegDecoder;

/**
 * H.264 decoder: Annex-B "H264" (one NAL or one access unit per buffer) to 32-bit RGB, since JMF
 * has no YUV to RGB converter.
 */
public class H264Decoder extends FFmpegDecoder
{
	private static final String PLUGIN_NAME = "H264 Decoder";

	private SwsContext sws;
	private BytePointer rgb;

	public H264Decoder()
	{
		supportedInputFormats = new VideoFormat[] { new VideoFormat("H264") };
		supportedOutputFormats = new Format[] { rgbFormat(null, Format.NOT_SPECIFIED) };
	}

	public String getName()
	{
		return PLUGIN_NAME;
	}

	protected Format[] getMatchingOutputFormats(Format in)
	{
		VideoFormat vf = (VideoFormat) in;
		return new Format[] { rgbFormat(vf.getSize(), vf.getFrameRate()) };
	}

	public void open() throws ResourceUnavailableException
	{
		openCodec(avcodec.AV_CODEC_ID_H264);
	}

	public void close()
	{
		if (sws != null)
			swscale.sws_freeContext(sws);
		sws = null;
		super.close();
	}

	public int process(Buffer in, Buffer out)
	{
		if (passEmpty(in, out))
			return BUFFER_PROCESSED_OK;
		if (!decode(in))
			return OUTPUT_BUFFER_NOT_FILLED;

		int w = frame.width(), h = frame.height();
		// sws_getCachedContext keeps the previous context when size and format are unchanged and
		// replaces it otherwise.
		sws = swscale.sws_getCachedContext(sws, w, h, frame.format(), w, h, avutil.AV_PIX_FMT_BGRA, swscale.SWS_BILINEAR,
		                                   null, null, (DoublePointer) null);
		// Four bytes per pixel plus 64 spare, so 640x480 needs 1228864 bytes. The buffer only
		// grows.
		if (rgb == null || rgb.capacity() < w * h * 4 + 64)
			rgb = new BytePointer(w * h * 4 + 64);
		// sws_scale reads four plane pointers and strides; only the first is used for BGRA.
		swscale.sws_scale(sws, frame.data(), frame.linesize(), 0, h, new PointerPointer(new BytePointer[] { rgb, null, null, null }),
		                  new IntPointer(new int[] { w * 4, 0, 0, 0 }));

		int[] pixels = rgbPixels(out, w, h);
		// BGRA bytes read as little-endian ints give 0xAARRGGBB, so each int holds alpha, red,
		// green and blue from the high byte to the low.
		rgb.position(0).limit(w * h * 4).asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels, 0, w * h);
		// remaining keeps the input buffer in play while it still holds frames.
		return outputRGB(in, out, pixels, w, h) | remaining();
	}
}
