/*
 * Extends JMF's indexed-color video format with a scan type, a program number and an info header.
 * Clone passes the colour tables and extra fields to the constructor and then copies the rest from
 * this object. matches, relax and intersects treat -1 and null as unset, so an unset field on
 * either side matches anything, and intersecting keeps this side's value when set. Equality checks
 * scan type and program but not the header.
 */
package com.briberia.streaming.tools.media.format;

import java.awt.Dimension;

import javax.media.Format;
import javax.media.format.IndexedColorFormat;

public class IndexedColorFormatExt extends IndexedColorFormat
{
	public static final int VIDEO_PROGRESSIVE = 0;
	public static final int VIDEO_INTERLACE_TOP_FIRST = 0x2;
	public static final int VIDEO_INTERLACE_BOTTOM_FIRST = 0x3;

	/**
	 * Set from the scan constants above, or -1 when unknown; -1 matches any scan type.
	 */
	protected int		 scanType = -1;
	protected int		 programNumber = -1;
	protected  String         infoHeader;

	public IndexedColorFormatExt(Dimension size, int maxDataLength, Class<?> dataType, float frameRate, int lineStride,
			int mapSize, byte r[], byte g[], byte b[], int scanType, int programNumber)
	{
		super(size, maxDataLength, dataType, frameRate, lineStride, mapSize, r, g, b);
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
		if (format instanceof IndexedColorFormatExt)
		{
			IndexedColorFormatExt vf = (IndexedColorFormatExt) format;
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
		IndexedColorFormatExt vidFormat = new IndexedColorFormatExt(size, maxDataLength, dataType, frameRate, lineStride,
				mapSize, redValues, greenValues, blueValues, scanType, programNumber);
		// The constructor does not take the header, so copying from this object is what carries it
		// over.
		vidFormat.copy(this);
		return vidFormat;
	}

	protected void copy(Format vidFormat)
	{
		super.copy(vidFormat); // call parent copy function first
		// Only another IndexedColorFormatExt supplies these fields; other sources leave them
		// untouched.
		if (vidFormat instanceof IndexedColorFormatExt)
		{
			IndexedColorFormatExt other = (IndexedColorFormatExt) vidFormat;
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
		if (!(format instanceof IndexedColorFormatExt))
		{
			return true;
		}
		IndexedColorFormatExt other = (IndexedColorFormatExt) format;
		// Scan type, program and header must each agree, with -1 or null on either side counting
		// as agreement; for example scan 2 here and -1 there matches, while 2 against 3 does not.
		return (scanType == -1 || other.scanType == -1 || scanType == other.scanType) &&
			   (programNumber == -1 || other.programNumber == -1 || programNumber == other.programNumber) &&
		       (infoHeader == null || other.infoHeader == null || infoHeader.equals(other.infoHeader) ||
		       infoHeader.matches(other.infoHeader)) ;
	}

	public Format relax()
	{
		IndexedColorFormatExt fmt;
		if ((fmt = (IndexedColorFormatExt) super.relax()) == null)
		{
			return null;
		}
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
		if (!(format instanceof IndexedColorFormatExt))
		{
			return fmt;
		}
		IndexedColorFormatExt other = (IndexedColorFormatExt) format;
		IndexedColorFormatExt res = (IndexedColorFormatExt) fmt;
		
		// A set value here wins, otherwise the other side's value is taken, so -1 on both sides
		// yields -1.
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
