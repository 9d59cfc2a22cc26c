package com.briberia.streaming.tools.media.codec;

import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

/**
 * Base of the project's codecs, packetizers and depacketizers. Holds the supported and the chosen
 * input/output formats; subclasses fill the supported lists in setSupportedFormats.
 */
public abstract class MTCodec implements Codec
{
	protected Format inFormat;
	protected Format outFormat;

	protected Format[] supportedInputFormats  = new Format[0];
	protected Format[] supportedOutputFormats = new Format[0];

	/**
	 * Default: one VideoFormat in, one VideoFormat out.
	 */
	protected void setSupportedFormats(String inEncoding, String outEncoding)
	{
		supportedInputFormats  = new VideoFormat[] { new VideoFormat(inEncoding) };
		supportedOutputFormats = new VideoFormat[] { new VideoFormat(outEncoding) };
	}

	/**
	 * Output formats for an input already known to match one of supportedInputFormats.
	 */
	protected Format[] getMatchingOutputFormats(Format in)
	{
		return supportedOutputFormats;
	}

	protected static Format matches(Format in, Format[] list)
	{
		if (in == null || list == null)
			return null;
		for (int i = 0; i < list.length; i++)
		{
			if (in.matches(list[i]))
				return list[i];
		}
		return null;
	}

	/** An EOM or discarded input gives an empty output. */
	protected static boolean passEmpty(Buffer in, Buffer out)
	{
		if (!in.isEOM() && !in.isDiscard())
			return false;
		out.setLength(0);
		out.setEOM(in.isEOM());
		out.setDiscard(in.isDiscard());
		return true;
	}

	/** The video decoders' output: 32-bit RGB in an int array; a null size for any size. */
	protected static RGBFormat rgbFormat(Dimension size, float frameRate)
	{
		return new RGBFormat(size, size == null ? Format.NOT_SPECIFIED : size.width * size.height, Format.intArray,
		                     frameRate, 32, 0xFF0000, 0xFF00, 0xFF);
	}

	/**
	 * The int array for a decoded w x h RGB picture, the output buffer's when it is large enough;
	 * the output format takes the picture's size.
	 */
	protected int[] rgbPixels(Buffer out, int w, int h)
	{
		RGBFormat of = (RGBFormat) outFormat;
		if (of == null || of.getSize() == null || of.getSize().width != w || of.getSize().height != h)
			outFormat = rgbFormat(new Dimension(w, h), ((VideoFormat) inFormat).getFrameRate());
		Object data = out.getData();
		return (data instanceof int[] && ((int[]) data).length >= w * h) ? (int[]) data : new int[w * h];
	}

	/** Hands on the w x h RGB picture in the pixels that rgbPixels gave. */
	protected int outputRGB(Buffer in, Buffer out, int[] pixels, int w, int h)
	{
		out.setFormat(outFormat);
		out.setData(pixels);
		out.setOffset(0);
		out.setLength(w * h);
		out.setTimeStamp(in.getTimeStamp());
		out.setFlags(in.getFlags());
		return BUFFER_PROCESSED_OK;
	}

	public Format[] getSupportedInputFormats()
	{
		return supportedInputFormats;
	}

	public Format[] getSupportedOutputFormats(Format in)
	{
		if (in == null)
			return supportedOutputFormats;
		if (matches(in, supportedInputFormats) == null)
			return new Format[0];
		return getMatchingOutputFormats(in);
	}

	public Format setInputFormat(Format format)
	{
		if (matches(format, supportedInputFormats) == null)
			return null;
		inFormat = format;
		return format;
	}

	public Format setOutputFormat(Format format)
	{
		Format[] outs = (inFormat != null) ? getSupportedOutputFormats(inFormat) : supportedOutputFormats;
		if (matches(format, outs) == null)
			return null;
		outFormat = format;
		return format;
	}

	public void open() throws ResourceUnavailableException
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

	/**
	 * First control that is an instance of the named class or interface, else null.
	 */
	public Object getControl(String controlType)
	{
		try {
			Class cls = Class.forName(controlType);
			Object cs[] = getControls();
			for (int i = 0; i < cs.length; i++) {
				if (cls.isInstance(cs[i]))
					return cs[i];
			}
		} catch (ClassNotFoundException e) {
		}
		return null;
	}
}
