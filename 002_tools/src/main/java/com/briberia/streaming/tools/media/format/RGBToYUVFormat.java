/*
 * Extends the JMF YUV format with a depth and a pixel format value, stored at construction and
 * shown in toString; equality requires both to agree in addition to the YUV fields.
 */
package com.briberia.streaming.tools.media.format;

import java.awt.Dimension;

import javax.media.format.YUVFormat;

public class RGBToYUVFormat extends YUVFormat
{
	private static final long serialVersionUID = 2926203153002091411L;
	/**
	 * Stored as given; no range is checked.
	 */
	protected int m_Depth;
	protected int m_PixelFormat;
	
	public RGBToYUVFormat( Dimension size,
			  int maxDataLength,
			  Class<?> dataType,
			  float frameRate,
			  int yuvType,
			  int strideY, int strideUV,
			  int offsetY, int offsetU, int offsetV,
			  int depth,
			  int pixelFormat)
	{
		super(size, maxDataLength, dataType, frameRate, yuvType, strideY, strideUV, offsetY, offsetU, offsetV);
		m_Depth = depth;
		m_PixelFormat = pixelFormat;
	}
	
	public final int getDepth()
	{
		return m_Depth;
	}
	
	public final int getPixelFormat()
	{
		return m_PixelFormat;
	}
	
	public boolean equals(Object obj) 
	{
		// The parent result is kept when the other object is not an RGBToYUVFormat; otherwise a
		// differing depth or pixel format turns it false.
		boolean b = super.equals(obj);
		if( obj instanceof RGBToYUVFormat)
		{
			RGBToYUVFormat rgbToYUV = (RGBToYUVFormat) obj;
			if( rgbToYUV.m_Depth != this.m_Depth ||
				rgbToYUV.m_PixelFormat != this.m_PixelFormat)
				b = false;				
		}		
		return b;
	}

    /**
     * Return the YUV format description followed by the depth and pixel format.
     * @return a formatted String describing the contents of this format object.
     */
	public String toString()
	{
		return super.toString() + " Depth=" + m_Depth + " PixelFormat=" + m_PixelFormat;
	}
}
