/*
 * Extends the JMF video format with a scan type, a program number, an info header and a
 * VideoCompFormat value whose format name becomes the JMF encoding. Several VideoCompFormat values
 * share a name, such as the two Mpeg2 entries, so the enum value is what tells their colour
 * layouts apart. Clone, copy, matches, relax and intersects all carry the extra fields, with -1,
 * null and VideoCompFormat.Unknown acting as unset values that match anything.
 */
package com.briberia.streaming.tools.media.format;

import java.awt.Dimension;

import javax.media.Format;
import javax.media.format.VideoFormat;

import com.briberia.streaming.tools.media.format.VideoSettings.VideoCompFormat;

public class VideoFormatExt extends VideoFormat
{

	private static final long serialVersionUID = 1421610661099963073L;

	public static final int VIDEO_PROGRESSIVE = 0;
	public static final int VIDEO_INTERLACE_TOP_FIRST = 0x2;
	public static final int VIDEO_INTERLACE_BOTTOM_FIRST = 0x3;

	protected int		 	 scanType = -1;
	protected int		 programNumber = -1;
	/**
	 * Unknown is the wildcard value in matches and the value relax resets to.
	 */
	protected VideoCompFormat enumFormat = VideoCompFormat.Unknown; 
	protected String         infoHeader = null;

	public VideoFormatExt(VideoCompFormat enumFormat)
	{
		// The encoding comes from the enum's name, so a null enum fails here.
		super(enumFormat.getFormatName());
		this.enumFormat = enumFormat;
	}

	public VideoFormatExt(VideoCompFormat enumFormat, Dimension size, int maxDataLength, Class<?> dataType, float frameRate, int scanType)
	{
		super(enumFormat.getFormatName(), size, maxDataLength, dataType, frameRate);
		this.scanType = scanType;
		this.enumFormat = enumFormat;
	}
	
	public VideoFormatExt(VideoCompFormat enumFormat, Dimension size, int maxDataLength, Class<?> dataType, float frameRate, int scanType, int programNumber)
	{
		super(enumFormat.getFormatName(), size, maxDataLength, dataType, frameRate);
		this.scanType = scanType;
		this.programNumber = programNumber;
		this.enumFormat = enumFormat;
	}

	public boolean isSameEncoding(Format other)
	{
		if (other instanceof VideoFormatExt)
		{
			VideoFormatExt vf = (VideoFormatExt)other;
			// Compares name and colour format through VideoCompFormat.equals, so H264_420 against
			// H264_422 is false even though both encodings are "H264".
			return vf.enumFormat.equals(this.enumFormat);
		}
		return false;
	}
	
	public VideoCompFormat getVideoFormat()
	{
		return this.enumFormat;
	}
	
	public int getScanType()
	{
		return scanType;
	}

	public int getProgramNumber()
	{
		return programNumber;
	}
	
	public void setInfoHeader(String header)
	{
		this.infoHeader = header;
	}

	public String getInfoHeader()
	{
		return infoHeader;
	}

	public boolean equals(Object format)
	{
		if (format instanceof VideoFormatExt)
		{
			VideoFormatExt vf = (VideoFormatExt) format;
			if (scanType != vf.scanType)
			{
				return false;
			}
			if (programNumber != vf.programNumber)
			{
				return false;
			}
			
			// Needed besides the parent check, because the parent encoding is the shared name,
			// which cannot tell Mpeg2_420 from Mpeg2_422.
			if (!enumFormat.equals(vf.enumFormat))
			{
				return false;
			}
			
			return super.equals(format);
		} else
			return false;
	}

	public Object clone()
	{
		VideoFormatExt f = new VideoFormatExt(enumFormat, size, maxDataLength, dataType, frameRate, scanType, programNumber);
		f.copy(this);
		return f;
	}

	protected void copy(Format vidFormat)
	{
		super.copy(vidFormat); // call parent copy function first
		if (vidFormat instanceof VideoFormatExt)
		{
			VideoFormatExt other = (VideoFormatExt) vidFormat;
			scanType = other.scanType;
			programNumber = other.programNumber;
			infoHeader = other.infoHeader;			
			enumFormat = other.enumFormat;
		}
	}

	public boolean matches(Format format)
	{
		if (!super.matches(format))
		{
			return false;
		}
		if (!(format instanceof VideoFormatExt))
		{
			return true;
		}

		VideoFormatExt other = (VideoFormatExt) format;
		// All four fields must agree or be unset on one side; for example H264_420 here and
		// Unknown there match, while H264_420 and H264_422 do not, even though the parent already
		// accepted their shared encoding.
		boolean isMatching = (scanType == Format.NOT_SPECIFIED || other.scanType == Format.NOT_SPECIFIED || scanType == other.scanType)
				&& (programNumber == Format.NOT_SPECIFIED || other.programNumber == Format.NOT_SPECIFIED || programNumber == other.programNumber)
				&& (infoHeader == null || other.infoHeader == null || infoHeader.equals(other.infoHeader) ||
				infoHeader.matches(other.infoHeader))
				&& (enumFormat.equals(VideoCompFormat.Unknown) || other.enumFormat.equals(VideoCompFormat.Unknown) || enumFormat.equals(other.enumFormat));
		return isMatching;
	}

	public Format relax()
	{
		VideoFormatExt fmt;
		if ((fmt = (VideoFormatExt) super.relax()) == null)
		{
			return null;
		}
		fmt.scanType = NOT_SPECIFIED;
		fmt.programNumber = NOT_SPECIFIED;
		fmt.infoHeader = null;
		// Unknown is the enum's unset value, so the relaxed copy matches any compression format.
		fmt.enumFormat = VideoCompFormat.Unknown;
		return fmt;
	}

	public Format intersects(Format format)
	{
		Format fmt;
		if ((fmt = super.intersects(format)) == null)
		{
			return null;
		}
		if (!(format instanceof VideoFormatExt))
		{
			return fmt;
		}
		VideoFormatExt other = (VideoFormatExt) format;
		VideoFormatExt res = (VideoFormatExt) fmt;

		res.scanType = (scanType != NOT_SPECIFIED) ? scanType : other.scanType;
		res.programNumber = (programNumber != NOT_SPECIFIED) ? programNumber : other.programNumber;
		res.infoHeader = (infoHeader != null) ? infoHeader : other.infoHeader;
		// A known enum here wins; Unknown here takes the other side's value, so Unknown and
		// SDI_422 give SDI_422.
		res.enumFormat = !enumFormat.equals(VideoCompFormat.Unknown) ? enumFormat : other.enumFormat;
		return res;
	}

	public String toString()
	{
		return super.toString() + ", VideoFormat = " + enumFormat.toString() + ", scanType = " + scanType + ", Header = " + infoHeader + ", program = " + programNumber;
	}

}
