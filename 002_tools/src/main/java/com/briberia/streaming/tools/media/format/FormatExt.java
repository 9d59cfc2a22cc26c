/*
 * Extends the generic JMF format with a program number and an info header, and defines encoding
 * names for teletext, SCTE35 and similar streams. The extra fields follow one rule set through
 * clone, copy, matches, relax and intersects: -1 and null mean unset and match anything, and a
 * value set on this side wins when intersecting. Equality compares the program number and the
 * parent's fields but not the header.
 */
package com.briberia.streaming.tools.media.format;

import javax.media.Format;

public class FormatExt extends Format
{
	private static final long serialVersionUID = 1180809665506372828L;

	public static final String DVB_TELETEXT = "dvb_teletext";
	public static final String DVB_TR101 = "dvb_tr101";
	public static final String DVB_TR101_METADATA = "dvb_tr101_metadata";
	public static final String DVB_PAGE_TELETEXT = "dvb_page_teletext";
	public static final String SCTE35_STREAM = "scte35_stream";
	public static final String SCTE35_STREAM_METADATA = "scte35_stream_metadata";
	
	protected int		 	 programNumber = -1;
	protected String         infoHeader = null;
	
	public FormatExt(String format)
	{
		super(format);
	}
	
	public FormatExt(String format, int programNumber)
	{
		super(format);
		this.programNumber = programNumber;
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
		if (format instanceof FormatExt)
		{
			FormatExt vf = (FormatExt) format;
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
		// Only the encoding and program go through the constructor; copy(this) then adds the
		// parent's remaining fields and the header.
		FormatExt f = new FormatExt(encoding, programNumber);
		f.copy(this);
		return f;
	}

	protected void copy(Format objFormat)
	{
		super.copy(objFormat); // call parent copy function first
		if (objFormat instanceof FormatExt)
		{
			FormatExt other = (FormatExt) objFormat;
			programNumber = other.programNumber;
			infoHeader = other.infoHeader;			
		}
	}

	public boolean matches(Format format)
	{
		if (!super.matches(format))
		{
			return false;
		}
		// A plain Format has no program or header to compare, so passing the parent check is
		// enough.
		if (!(format instanceof FormatExt))
		{
			return true;
		}

		FormatExt other = (FormatExt) format;
		// A header that is not equal is tried as a regular expression taken from the other side;
		// one that is not a valid pattern makes String.matches throw.
		boolean isMatching = 
			(programNumber == Format.NOT_SPECIFIED || other.programNumber == Format.NOT_SPECIFIED ||
			programNumber == other.programNumber) &&
			(infoHeader == null || other.infoHeader == null || infoHeader.equals(other.infoHeader) ||
			infoHeader.matches(other.infoHeader));
			
		return isMatching;
	}

	public Format relax()
	{
		FormatExt fmt;
		if ((fmt = (FormatExt) super.relax()) == null)
		{
			return null;
		}
		// Clearing both fields lets the relaxed copy match formats of any program and header.
		fmt.programNumber = NOT_SPECIFIED;
		fmt.infoHeader = null;
		return fmt;
	}

	public Format intersects(Format format)
	{
		Format fmt;
		if ((fmt = super.intersects(format)) == null)
		{
			return null;
		}
		if (!(format instanceof FormatExt))
		{
			return fmt;
		}
		FormatExt other = (FormatExt) format;
		FormatExt res = (FormatExt) fmt;

		res.programNumber = (programNumber != Format.NOT_SPECIFIED) ? programNumber : other.programNumber;
		res.infoHeader = (infoHeader != null) ? infoHeader : other.infoHeader;
		return res;
	}

	public String toString()
	{
		return super.toString() + ' ' + infoHeader + " program = " + programNumber;
	}
}
