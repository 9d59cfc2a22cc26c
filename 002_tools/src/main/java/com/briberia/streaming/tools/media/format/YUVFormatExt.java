/*
 * Extends the JMF YUV format with a scan type, a program number and an info header. Clone builds a
 * copy from the YUV layout and the scan and program values, then copies the remaining fields,
 * including the header, from this object. matches, relax and intersects treat -1 and null as
 * unset. Equality checks scan type and program on top of the parent's fields but ignores the
 * header.
 */
package com.briberia.streaming.tools.media.format;

import java.awt.Dimension;

import javax.media.Format;
import javax.media.format.YUVFormat;

public class YUVFormatExt extends YUVFormat
{
	public static final int VIDEO_PROGRESSIVE = 0;
	public static final int VIDEO_INTERLACE_TOP_FIRST = 0x2;
	public static final int VIDEO_INTERLACE_BOTTOM_FIRST = 0x3;

	protected int		 scanType = -1;
	protected  String         infoHeader = null;
	/**
	 * Private, unlike the scan type and header, so subclasses reach it only through
	 * getProgramNumber.
	 */
	private int programNumber = -1;
	/**
	 * Constructs a YUVFormatExt object.
	 */
	public YUVFormatExt()
	{
		super();
	}

	public YUVFormatExt(int yuvType)
	{
		super(yuvType);
		// Replaces the data type given by the parent constructor with int arrays.
		dataType = (new int[0]).getClass();
	}
	public YUVFormatExt(Dimension size, int maxDataLength, Class<?> dataType, float frameRate, int yuvType, int strideY, int strideUV, int offsetY, int offsetU, int offsetV, int scanType, int programNumber)
	{
		super(size, maxDataLength, dataType, frameRate, yuvType, strideY, strideUV, offsetY, offsetU, offsetV);
		this.scanType = scanType;
		this.programNumber = programNumber;
	}

	public int getScanType()
	{
		return scanType;
	}

	public int getProgramNumber()
	{
		return programNumber;
	}	
	
	public boolean equals(Object format)
	{
		if (format instanceof YUVFormatExt)
		{
			YUVFormatExt vf = (YUVFormatExt) format;
			if (scanType != vf.scanType)
			{
				return false;
			}
			if (programNumber != vf.programNumber)
			{
				return false;
			}
			return super.equals(format);
		} else
			return false;
	}

	public Object clone()
	{
		YUVFormatExt vidFormat = new YUVFormatExt(size, maxDataLength, dataType, frameRate, yuvType, strideY, strideUV, offsetY, offsetU, offsetV, scanType, programNumber);
		vidFormat.copy(this);
		return vidFormat;
	}

	protected void copy(Format vidFormat)
	{
		super.copy(vidFormat); // call parent copy function first
		// These fields come across only from another YUVFormatExt, so copying from a plain
		// YUVFormat keeps the current values.
		if (vidFormat instanceof YUVFormatExt)
		{
			YUVFormatExt other = (YUVFormatExt) vidFormat;
			scanType = other.scanType;
			infoHeader = other.infoHeader;
			programNumber = other.programNumber;
		}
	}

	public boolean matches(Format format)
	{
		if (!super.matches(format))
		{
			return false;
		}
		// A plain YUV format has none of the extra fields, so the parent's check decides alone.
		if (!(format instanceof YUVFormatExt))
		{
			return true;
		}
		YUVFormatExt other = (YUVFormatExt) format;
		// -1 and null act as wildcards. The other header is a regular expression applied to this
		// header; equal headers always match.
		return (scanType == -1 || other.scanType == -1 || scanType == other.scanType) &&
			   (programNumber == -1 || other.programNumber == -1 || programNumber == other.programNumber) &&
		       (infoHeader == null || other.infoHeader == null || infoHeader.equals(other.infoHeader) ||
		       infoHeader.matches(other.infoHeader)) ;
	}

	public Format relax()
	{
		YUVFormatExt fmt;
		if ((fmt = (YUVFormatExt) super.relax()) == null)
		{
			return null;
		}
		// -1 and null are the unset values that matches treats as wildcards, so the relaxed copy
		// accepts any scan type, program and header.
		fmt.scanType = -1;
		fmt.programNumber = -1;
		fmt.infoHeader = null;
		return fmt;
	}

	public void setInfoHeader(String header)
	{
		this.infoHeader = header;
	}

	public String getInfoHeader()
	{
		return infoHeader;
	}

	public Format intersects(Format format)
	{
		Format fmt;
		if ((fmt = super.intersects(format)) == null)
		{
			return null;
		}
		if (!(format instanceof YUVFormatExt))
		{
			return fmt;
		}
		YUVFormatExt other = (YUVFormatExt) format;
		YUVFormatExt res = (YUVFormatExt) fmt;
		
		// Set values here win; -1 or null here takes the other side's value, so scan -1 against 2
		// gives 2.
		res.scanType = (scanType != -1) ? scanType : other.scanType;
		res.programNumber = (programNumber != -1) ? programNumber : other.programNumber;
		res.infoHeader = (infoHeader != null) ? infoHeader : other.infoHeader;
		return res;
	}

	public String toString()
	{
		return super.toString() + " scanType = " + scanType + ' ' + infoHeader  + " program = " + programNumber;
	}
}
