/*
 * Extends the JMF audio format with a program number and an info header, and carries both through
 * format negotiation. clone and copy duplicate them, matches treats -1 and null as wildcards,
 * relax clears them, and intersects fills unset values from the other format. Equality checks the
 * program number and the parent's fields but not the header.
 */
package com.briberia.streaming.tools.media.format;

import javax.media.Format;
import javax.media.format.AudioFormat;

public class AudioFormatExt extends AudioFormat
{
	private static final long serialVersionUID = 2180809665506372820L;
	/**
	 * -1 is Format.NOT_SPECIFIED, so a format built without a program number matches any program.
	 */
	protected int		 	 programNumber = -1;
	protected String         infoHeader = null;
	
	public AudioFormatExt(String format)
	{
		super(format);
	}

	public AudioFormatExt(String format, double sampleRate, int sampleSizeInBits, int channels)
	{
		super(format, sampleRate, sampleSizeInBits, channels);
	}

	public AudioFormatExt(String encoding, double sampleRate, int sampleSizeInBits, int channels, int endian, int signed)
	{
		super(encoding, sampleRate, sampleSizeInBits, channels, endian, signed);
	}
	
	public AudioFormatExt(String encoding, double sampleRate, int sampleSizeInBits, int channels, int endian, int signed,
			int programNumber)
	{
		super(encoding, sampleRate, sampleSizeInBits, channels, endian, signed);
		this.programNumber = programNumber;
	}

	public AudioFormatExt(String encoding, double sampleRate, int sampleSizeInBits, int channels, int endian, int signed,
			 int frameSizeInBits, double frameRate, java.lang.Class<?> dataType)
	{
		super(encoding, sampleRate, sampleSizeInBits, channels, endian, signed, frameSizeInBits, frameRate, dataType);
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
		if (format instanceof AudioFormatExt)
		{
			AudioFormatExt vf = (AudioFormatExt) format;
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
		// The constructor leaves out frame size, frame rate, data type and the header; copying
		// from this object fills them in.
		AudioFormatExt f = new AudioFormatExt(encoding, sampleRate, sampleSizeInBits, channels, endian, signed, programNumber);
		f.copy(this);
		return f;
	}

	protected void copy(Format vidFormat)
	{
		super.copy(vidFormat); // call parent copy function first
		// The extra fields are copied only from another AudioFormatExt, so a plain AudioFormat
		// source leaves them as they were.
		if (vidFormat instanceof AudioFormatExt)
		{
			AudioFormatExt other = (AudioFormatExt) vidFormat;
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
		if (!(format instanceof AudioFormatExt))
		{
			return true;
		}

		AudioFormatExt other = (AudioFormatExt) format;
		// Each field matches when either side is unset or both are equal; failing that, the other
		// header is used as a regular expression, so "ab.*" there accepts "abc" here.
		boolean isMatching = 
			(programNumber == Format.NOT_SPECIFIED || other.programNumber == Format.NOT_SPECIFIED ||
			programNumber == other.programNumber) &&
			(infoHeader == null || other.infoHeader == null || infoHeader.equals(other.infoHeader) ||
			infoHeader.matches(other.infoHeader));
			
		return isMatching;
	}

	public Format relax()
	{
		AudioFormatExt fmt;
		if ((fmt = (AudioFormatExt) super.relax()) == null)
		{
			return null;
		}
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
		if (!(format instanceof AudioFormatExt))
		{
			return fmt;
		}
		AudioFormatExt other = (AudioFormatExt) format;
		AudioFormatExt res = (AudioFormatExt) fmt;

		// This format's value wins when set: program -1 here and 7 in the other gives 7, while 3
		// here gives 3.
		res.programNumber = (programNumber != Format.NOT_SPECIFIED) ? programNumber : other.programNumber;
		res.infoHeader = (infoHeader != null) ? infoHeader : other.infoHeader;
		return res;
	}

	public String toString()
	{
		return super.toString() + ' ' + infoHeader + " program = " + programNumber;
	}

}
