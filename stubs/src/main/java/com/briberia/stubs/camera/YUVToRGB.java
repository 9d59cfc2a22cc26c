/*
 * Converts planar YUV 4:2:0 bytes into packed 32-bit RGB ints, one int per pixel, with red in bits
 * 16 to 23, green in 8 to 15 and blue in 0 to 7. CameraAuto registers it as a JMF codec.
 */
package com.briberia.stubs.camera;

import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

/**
 * Stands in for the YUV to RGB colour converter of JMF's platform packs: planar YUV 4:2:0 bytes
 * (BT.601, studio range) to 32-bit RGB ints.
 */
public class YUVToRGB implements Codec
{
	protected YUVFormat	m_In;
	protected RGBFormat	m_Out;

	public Format[] getSupportedInputFormats()
	{
		return new Format[] { new YUVFormat(YUVFormat.YUV_420) };
	}

	public Format[] getSupportedOutputFormats(Format in)
	{
		if (!(in instanceof YUVFormat) || ((VideoFormat) in).getSize() == null)
			return new Format[] { new RGBFormat(null, Format.NOT_SPECIFIED, Format.intArray, Format.NOT_SPECIFIED, 32, 0xFF0000, 0xFF00, 0xFF) };
		Dimension size = ((VideoFormat) in).getSize();
		return new Format[] { new RGBFormat(size, size.width * size.height, Format.intArray, ((VideoFormat) in).getFrameRate(), 32, 0xFF0000, 0xFF00, 0xFF, 1, size.width, Format.FALSE, Format.NOT_SPECIFIED) };
	}

	public Format setInputFormat(Format format)
	{
		if (!(format instanceof YUVFormat) || ((YUVFormat) format).getYuvType() != YUVFormat.YUV_420)
			return null;
		m_In = (YUVFormat) format;
		return format;
	}

	public Format setOutputFormat(Format format)
	{
		if (!(format instanceof RGBFormat))
			return null;
		m_Out = (RGBFormat) format;
		return format;
	}

	public int process(Buffer in, Buffer out)
	{
		YUVFormat f = (YUVFormat) in.getFormat();
		Dimension size = f.getSize();
		int w = size.width, h = size.height;
		byte[] src = (byte[]) in.getData();
		Object data = out.getData();
		int[] dst = (data instanceof int[] && ((int[]) data).length >= w * h) ? (int[]) data : new int[w * h];
		int base = in.getOffset();
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int c = (src[base + f.getOffsetY() + y * f.getStrideY() + x] & 0xFF) - 16;
				int uv = (y / 2) * f.getStrideUV() + x / 2;
				int d = (src[base + f.getOffsetU() + uv] & 0xFF) - 128;
				int e = (src[base + f.getOffsetV() + uv] & 0xFF) - 128;
				dst[y * w + x] = (clip((298 * c + 409 * e + 128) >> 8) << 16) | (clip((298 * c - 100 * d - 208 * e + 128) >> 8) << 8) | clip((298 * c + 516 * d + 128) >> 8);
			}
		}
		out.setData(dst);
		out.setFormat(getSupportedOutputFormats(f)[0]);
		out.setOffset(0);
		out.setLength(w * h);
		out.setTimeStamp(in.getTimeStamp());
		out.setSequenceNumber(in.getSequenceNumber());
		out.setFlags(in.getFlags());
		return BUFFER_PROCESSED_OK;
	}

	private static int clip(int v)
	{
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	public String getName()
	{
		return "YUV 4:2:0 to RGB";
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public void reset()
	{
	}

	public Object[] getControls()
	{
		return new Object[0];
	}

	public Object getControl(String type)
	{
		return null;
	}
}
