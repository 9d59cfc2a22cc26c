/*
 * Defines two enums: colour layouts with a numeric code, and compression formats that pair a
 * format name with a colour layout. Each enum compares by value through its own equals overload,
 * and a colour layout can map to a JMF YUV type.
 */
package com.briberia.streaming.tools.media.format;

public class VideoSettings
{
	public enum ColorFormat
	{
		None("None", -1), 
		Unknown("Unknow", 0), 
		YUV_420("YUV_420", 1),  
		YUV_422("YUV_422", 2), 
		IndexedColor("IndexedColor", 3), 
		YUYV_422("YUYV_422", 4);
		
		private int colorFormat;
		private String stringFormat;
		
		private ColorFormat(String stringColor, int color)
		{
			this.colorFormat = color;
			this.stringFormat = stringColor;
		}
		
		private int getColorFormat()
		{
			return colorFormat;
		}
		
		/**
		 * Compares the numeric codes; the argument must not be null, since its code is read
		 * directly.
		 */
		public boolean equals(ColorFormat format)
		{
			if( format.getColorFormat() == colorFormat)
				return true;
			return false;
		}
		
		public String toString()
		{
			return stringFormat;
		}
		
		// Maps to the JMF YUV type code, or -1 if there is none.
		public int getYUVFormatType()
		{
			// YUV_420 (code 1) gives 2 and YUV_422 (code 2) gives 4; YUYV_422 and every other
			// value give -1.
			if( colorFormat == 1)
				return 2;
			if( colorFormat == 2)
				return 4;
			return -1;
		}
	}
	
	public enum VideoCompFormat
	{
		/**
		 * Several constants share a format name, such as Mpeg2_420 and Mpeg2_422, so the name
		 * alone does not identify a constant.
		 */
		Unknown("Unknown", ColorFormat.Unknown),
		Mpeg2_420("Mpeg2", ColorFormat.YUV_420), 
		Mpeg2_422("Mpeg2", ColorFormat.YUV_422), 
		H264_420("H264", ColorFormat.YUV_420), 
		H264_422("H264", ColorFormat.YUV_422),
		SDI_422("SDI", ColorFormat.YUV_422),  
		SDI_420("SDI", ColorFormat.YUV_420), 
		SDI_YUYV_422("SDI", ColorFormat.YUYV_422), 
		Mpeg2_PSI("Mpeg2-PSI", ColorFormat.None),
		DVB_subtitle("DVB-Subtitle", ColorFormat.IndexedColor);

		private String videoName;
		private ColorFormat colorFormat;

		private VideoCompFormat(String videoName, ColorFormat color)
		{
			this.videoName = videoName;
			this.colorFormat = color;
		}

		public String getFormatName()
		{
			return videoName;
		}

		public ColorFormat getColorFormat()
		{
			return colorFormat;
		}

		public boolean equals(VideoCompFormat videoFormat)
		{
			if (videoFormat.getFormatName().equals(videoName) && videoFormat.getColorFormat().equals(colorFormat))
				return true;
			return false;
		}
		
		public String toString()
		{
			return "(" + videoName + ", " + colorFormat.toString() + ")"; 
		}
		
	}
}
