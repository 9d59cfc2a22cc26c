package com.briberia.streaming.tools.media.codec;

import javax.media.Codec;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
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
