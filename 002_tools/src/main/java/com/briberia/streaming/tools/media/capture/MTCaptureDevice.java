package com.briberia.streaming.tools.media.capture;

import com.briberia.icontrol.streaming.media.AudioGroupedSettings;
import com.briberia.icontrol.streaming.media.VideoGroupedSettings;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import org.apache.log4j.Logger;

public abstract class MTCaptureDevice
{
	private static final Logger	log									= Logger.getLogger(MTCaptureDevice.class);

	/**
	 * Flags passed to get-based methods which determine what value to return
	 */
	public static final int		FLAG_MINIMUM						= 0;
	public static final int		FLAG_MAXIMUM						= 1;
	public static final int		FLAG_DEFAULT						= 2;
	public static final int		FLAG_CURRENT						= 3;
	public static final int		FLAG_DETECT							= 4;

	public static final int		BRIGHTNESS							= 0;
	public static final int		CONTRAST							= 1;
	public static final int		BLACK_LEVEL							= 2;
	public static final int		HUE									= 3;

	/**
	 * Equals the number of type constants above, BRIGHTNESS to HUE, and sizes m_CaptureControls.
	 */
	public static final int		BASE_NUM_CAPTURE_CONTROLS			= 4;

	/**
	 * Describes one adjustable control: its type constant, names, and default, minimum and maximum
	 * levels.
	 */
	public static class CaptureControl implements Serializable
	{
		private static final long	serialVersionUID	= -1204373684359952262L;

		public int					type;
		public String				name;
		public String				desc;
		public long					def;
		public long					min;
		public long					max;

		public CaptureControl(int type_, String name_, String desc_, long def_, long min_, long max_)
		{
			type = type_;
			name = name_;
			desc = desc_;
			def = def_;
			min = min_;
			max = max_;
		}

		/**
		 * Copies every field; the String fields are shared, which is harmless as strings are
		 * immutable.
		 */
		public CaptureControl(CaptureControl toCopy)
		{
			type = toCopy.type;
			name = toCopy.name;
			desc = toCopy.desc;
			def = toCopy.def;
			min = toCopy.min;
			max = toCopy.max;
		}

		@Override
		public String toString()
		{
			// Comma-separated in field order: type, name, desc, def, min, max.
			return type + "," + name + ',' + desc + ',' + def + ',' + min + ',' + max;
		}

		@Override
		public boolean equals(Object obj)
		{
			// A null argument fails this test, so it returns false.
			if (!(obj instanceof CaptureControl))
			{
				return false;
			}

			CaptureControl toTest = (CaptureControl) obj;

			if (toTest == this) return true;
			if (this.def != toTest.def) return false;
			if (this.min != toTest.min) return false;
			if (this.max != toTest.max) return false;
			if (this.type != toTest.type) return false;
			// name and desc must be non-null on this object.
			if (!this.name.equals(toTest.name)) return false;
			if (!this.desc.equals(toTest.desc)) return false;

			return true;
		}
	};

	/**
	 * Set by subclasses while the native device is open; close() checks it.
	 */
	protected boolean										isCaptureDeviceOpen					= false;

	protected int											mInputChannel;
	protected String										mAudioDeviceName;
	protected int											mInputVideoFormat;

	// Devices from the JMF capture device list
	protected CaptureDeviceInfo								videoDevice;
	protected CaptureDeviceInfo								audioDevice;

	protected DataSource									videoDataSource						= null;
	protected DataSource									audioDataSource						= null;

	protected VideoFormat[]									supportedCaptureVideoFormats		= null;
	protected AudioFormat[]									supportedCaptureAudioFormats		= null;

	protected CaptureControl[]								m_CaptureControls					= null;

	protected abstract void nativeClose();

	public void close()
	{
		// Data sources are disconnected before the native device is closed. nativeClose runs only
		// while isCaptureDeviceOpen is set.
		closeDataSources();
		if (isCaptureDeviceOpen)
		{
			nativeClose(); // Close capture device
		}
	}

	public abstract String getType();

	public abstract String[] getInputVideoFormats();

	public abstract float[] getMaxFrameRates();

	public abstract boolean[] getInputVideoHasCC();

	public abstract String[] getInputPixelRatios();

	public abstract Dimension[] getInputPixelRatioFullCaptureImageSizes();

	public abstract int getNumCaptureInputs();

	public abstract VideoGroupedSettings[] getVideoGroupedSettings();

	public abstract AudioGroupedSettings[] getAudioGroupedSettings();

	// Get the capture controls for this device
	public synchronized CaptureControl[] getCaptureControls()
	{
		// Controls are rebuilt on every call, and callers get the shared array itself, not a copy.
		initCaptureControls();

		return m_CaptureControls;
	}

	public static final boolean isAudioSupported()
	{
		boolean supported = false;
		try
		{
			// A null format with NOT_SPECIFIED buffer size asks whether any capture line exists.
			// Any exception counts as unsupported.
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, null, AudioSystem.NOT_SPECIFIED);
			supported = AudioSystem.isLineSupported(info);
			info = null;
		}
		catch (Exception ex)
		{
			supported = false;
		}

		return supported;
	}

	/**
	 * Get input channel
	 */
	public int getInputChannel()
	{
		return mInputChannel;
	}

	/**
	 * Get input video format
	 */
	public int getInputVideoFormat()
	{
		return mInputVideoFormat;
	}

	/**
	 * Set Audio Device
	 */
	public void setAudioDevice(String audioDeviceName)
	{
		mAudioDeviceName = audioDeviceName;

		// For now we're only getting audio off the first input channel
		if (mInputChannel == 0)
		{
			log.debug("setAudioDevice - audio device: " + mAudioDeviceName);
			audioDevice = getAudioCaptureCard(0); // 0 base
			log.debug("setAudioDevice - CDI=" + audioDevice);
		}
	}

	public CaptureDeviceInfo getVideoDevice()
	{
		return videoDevice;
	}

	public CaptureDeviceInfo getAudioDevice()
	{
		return audioDevice;
	}

	public javax.media.protocol.DataSource getVideoDataSource()
	{
		return videoDataSource;
	}

	public javax.media.protocol.DataSource getAudioDataSource()
	{
		return audioDataSource;
	}

	/**
	 * Create Video DataSource
	 */
	public javax.media.protocol.DataSource createVideoDataSource(VideoFormat videoFormat)
	{
		javax.media.protocol.DataSource dataSource = null;

		if (videoDevice == null || videoFormat == null)
		{
			log.error("createVideoDataSource - VideoDevice=[" + videoDevice + "]  VideoFormat=[" + videoFormat + "]");
			return null;
		}

		// Any previous source is disconnected first, so only one video source is held at a time.
		if (videoDataSource != null)
		{
			videoDataSource.disconnect();
			videoDataSource = null;
		}

		videoDataSource = createCaptureDataSource(videoDevice.getName(), videoFormat);

		// A failed connect is logged and the source is dropped, so null is returned.
		try
		{
			videoDataSource.connect();
			log.info("createVideoDataSource - Video device: " + videoDevice.getName() + "  Capture Format: " + videoFormat + "  Video data source: "
					+ videoDataSource + "  Content type: " + videoDataSource.getContentType());
		}
		catch (Exception e)
		{
			log.error("createVideoDataSource - Cannot connect video datasource " + videoDataSource, e);
			if (videoDataSource != null)
			{
				videoDataSource.disconnect();
			}
			videoDataSource = null;
		}

		dataSource = videoDataSource;
		return dataSource;
	}

	/**
	 * Create Audio DataSource
	 */
	public javax.media.protocol.DataSource createAudioDataSource(AudioFormat audioFormat)
	{
		javax.media.protocol.DataSource dataSource = null;

		if ((audioDevice == null) || (audioFormat == null))
		{
			log.error("createAudioDataSource - audio device=" + audioDevice + " audio format=" + audioFormat);
			return null;
		}

		// The old source is dropped before the new one is made, so a failed create leaves
		// audioDataSource null.
		if (audioDataSource != null)
		{
			audioDataSource.disconnect();
			audioDataSource = null;
		}

		try
		{
			audioDataSource = createCaptureDataSource(audioDevice.getName(), audioFormat);
			if (audioDataSource != null)
			{
				audioDataSource.connect();
			}
		}
		catch (IOException e)
		{
			log.error("createAudioDataSource - Can not create audio data source", e);
			if (audioDataSource != null)
			{
				audioDataSource.disconnect();
			}
			audioDataSource = null;
		}

		if (audioDataSource != null)
		{
			dataSource = audioDataSource;
		}
		else
		{
			log.warn("createAudioDataSource - Could not create audio datasource for audio device=" + audioDevice + " audio format=" + audioFormat);
		}

		return dataSource;
	}

	public void closeDataSources()
	{
		if (videoDataSource != null)
		{
			videoDataSource.disconnect();
			videoDataSource = null;
		}

		if (audioDataSource != null)
		{
			audioDataSource.disconnect();
			audioDataSource = null;
		}
	}

	// Find video capture card given protocol and input channel
	protected CaptureDeviceInfo getVideoCaptureCard(String protocol, int inputChannel)
	{
		boolean foundVideoFormat = false;
		Vector captureDevices = CaptureDeviceManager.getDeviceList(null);
		CaptureDeviceInfo cdi;
		// Starts at -1 so the first qualifying device becomes index 0.
		int detectedVideoCardIndex = -1;

		for (int i = 0; i < captureDevices.size(); i++)
		{
			cdi = (CaptureDeviceInfo) captureDevices.elementAt(i);

			String cdiProtocol = cdi.getLocator().getProtocol();

			log.info("CDI protocol: " + cdiProtocol);

			// The protocol "video" also accepts v4l, v4l2 and vfw devices. protocol must not be
			// null.
			if (cdiProtocol.equals(protocol) || (protocol.equals("video") && (cdiProtocol.equals("v4l") || cdiProtocol.equals("v4l2") || cdiProtocol.equals("vfw"))))
			{
				// make sure that we can actually capture video data from this device

				Format[] deviceFormats = cdi.getFormats();

				foundVideoFormat = false;
				for (int j = 0; j < deviceFormats.length; j++)
				{
					if (deviceFormats[j] instanceof VideoFormat)
					{
						foundVideoFormat = true;
						break;
					}
				}

				// Only devices that match the protocol and offer at least one VideoFormat are
				// counted, so inputChannel indexes those devices alone. With [vfw with video, vfw
				// without video, v4l2 with video] and protocol "video", channel 1 gives the third
				// device.
				if (foundVideoFormat)
				{
					detectedVideoCardIndex++;
				}
				else
				{
					continue;
				}

				if (detectedVideoCardIndex == inputChannel)
				{
					log.info("Found CDI: " + cdi + " for " + protocol);
					return cdi;
				}
			}
		}

		// Both numbers are reported 1-based: asking for channel 1 when only one card matched logs
		// "card # 2" and "1 video capture cards detected".
		log.fatal("getVideoCaptureCard - No video capture card # " + (inputChannel + 1) + ",\n" + (detectedVideoCardIndex + 1) + " video capture cards detected.");
		return null;
	}

	// Find audio capture card given input channel
	protected CaptureDeviceInfo getAudioCaptureCard(int inputChannel)
	{
		Vector captureDevices = CaptureDeviceManager.getDeviceList(null);
		CaptureDeviceInfo cdi;
		int detectedAudioCardIndex = -1;

		for (int i = 0; i < captureDevices.size(); i++)
		{
			cdi = (CaptureDeviceInfo) captureDevices.elementAt(i);

			// every audio format of a device counts as one channel

			Format[] deviceFormats = cdi.getFormats();

			for (int j = 0; j < deviceFormats.length; j++)
			{
				// Every audio format of every device takes its own index, so a device with several
				// audio formats fills several channels. With device A offering 2 audio formats and
				// device B 1, channels 0 and 1 give A and channel 2 gives B. The && keeps the
				// counter from moving on non-audio formats.
				if (deviceFormats[j] instanceof AudioFormat && ++detectedAudioCardIndex == inputChannel)
				{
					return (cdi);
				}
			}
		}

		log.fatal("getAudioCaptureCard - No audio capture card detected.");
		return (null);
	}

	// Retrieve preferred video formats supported by the card
	public VideoFormat[] getSupportedCaptureVideoFormats()
	{
		if (videoDevice == null)
		{
			return new VideoFormat[0];
		}

		// Once built, the array is returned as is on later calls. A null device yields a new empty
		// array that is not kept.
		if (supportedCaptureVideoFormats != null)
		{
			return supportedCaptureVideoFormats;
		}

		Format[] deviceFormats = videoDevice.getFormats();

		// Two passes: the first counts, so the array gets exactly one slot per VideoFormat.
		int vfCount = 0;
		for (int i = 0; i < deviceFormats.length; i++)
		{
			if (deviceFormats[i] instanceof VideoFormat)
			{
				vfCount++;
			}
		}

		supportedCaptureVideoFormats = new VideoFormat[vfCount];

		int vfIndex = 0;
		for (int i = 0; i < deviceFormats.length; i++)
		{
			if (deviceFormats[i] instanceof VideoFormat)
			{
				supportedCaptureVideoFormats[vfIndex++] = (VideoFormat) deviceFormats[i];
			}
		}

		return supportedCaptureVideoFormats;
	}

	// Retrieve preferred audio formats supported by the card
	public AudioFormat[] getSupportedAudioFormats()
	{
		if (audioDevice == null)
		{
			return new AudioFormat[0];
		}

		// Once built, the array is returned as is on later calls.
		if (supportedCaptureAudioFormats != null)
		{
			return supportedCaptureAudioFormats;
		}

		Format[] deviceFormats = audioDevice.getFormats();

		// Counted first so the array has no empty slots.
		int afCount = 0;
		for (int i = 0; i < deviceFormats.length; i++)
		{
			if (deviceFormats[i] instanceof AudioFormat)
			{
				afCount++;
			}
		}

		supportedCaptureAudioFormats = new AudioFormat[afCount];

		int afIndex = 0;
		for (int i = 0; i < deviceFormats.length; i++)
		{
			if (deviceFormats[i] instanceof AudioFormat)
			{
				supportedCaptureAudioFormats[afIndex++] = (AudioFormat) deviceFormats[i];
			}
		}

		return supportedCaptureAudioFormats;
	}

	/**
	 * Create the DataSource for the deviceName whose format matches the given format.
	 */
	public javax.media.protocol.DataSource createCaptureDataSource(String deviceName, Format format)
	{
		log.info("createCaptureDataSource([" + deviceName + "], [" + format + "])");

		CaptureDeviceInfo cdi = CaptureDeviceManager.getDevice(deviceName);

		if (cdi == null)
		{
			log.error("createCaptureDataSource - Could not obtain Capture Device Info for device '" + deviceName + "'.");
			return null;
		}

		javax.media.MediaLocator deviceURL = cdi.getLocator();

		DataSource dataSource = null;

		try
		{
			dataSource = javax.media.Manager.createDataSource(deviceURL);
			Object[] controls = dataSource.getControls();
			log.info("createCaptureDataSource - " + deviceURL + " Controls are:");

			for (int i = 0; i < controls.length; i++)
				log.info("createCaptureDataSource Control[" + i + "] -     " + controls[i]);
		}
		catch (javax.media.NoDataSourceException ndse)
		{
			log.error("createCaptureDataSource(" + deviceURL + ") - NoDataSourceException.", ndse);
		}
		catch (IOException ioe)
		{
			log.error("createCaptureDataSource(" + deviceURL + ") - IOException.", ioe);
		}
		catch (Exception e)
		{
			log.error("createCaptureDataSource(" + deviceURL + ") - Exception.", e);
		}

		if (dataSource == null)
		{
			log.error("createCaptureDataSource - Could not create data source for URL '" + deviceURL + "'.");
			return null;
		}

		// With no format the data source is returned as created: no format is set and it is not
		// connected here.
		if (format == null)
		{
			return dataSource;
		}

		if (format != null)
		{
			if (!(dataSource instanceof javax.media.protocol.CaptureDevice))
			{
				log.error("createCaptureDataSource - format not null and Data Source not a Capture Device for device '" + deviceName + "'.");
				dataSource.disconnect();
				return null;
			}
		}

		javax.media.control.FormatControl[] formatControls = ((javax.media.protocol.CaptureDevice) dataSource).getFormatControls();

		if (formatControls == null || formatControls.length == 0)
		{
			log.error("createCaptureDataSource - could not get format controls for '" + deviceName + "'.");
			dataSource.disconnect();
			return null;
		}

		// The format is set on the first control whose supported list matches it. Null controls
		// are skipped, but a control with no format list aborts the whole search, even if a later
		// control would have matched.
		for (int i = 0; i < formatControls.length; i++)
		{
			if (formatControls[i] != null)
			{
				Format[] formats = formatControls[i].getSupportedFormats();

				if (formats == null)
				{
					log.error("createCaptureDataSource - could not get formats for format controls " + i + " for device '" + deviceName + "'.");
					dataSource.disconnect();
					return null;
				}

				if (matches(format, formats) != null)
				{
					formatControls[i].setFormat(format);
					log.info("createCaptureDataSource - Matching format = " + format);
					return dataSource;
				}
			}
		}

		log.error("createCaptureDataSource - could not find a matching format fordevice '" + deviceName + "'.");
		dataSource.disconnect();
		return null;
	}

	/*
	 * Returns the first format in <code>supported</code> that matches <code>format</code>, or null if there is none.
	 */
	private static Format matches(Format format, Format[] supported)
	{
		if (supported == null)
			return null;
		// Order matters: the first supported entry whose matches() accepts the requested format
		// wins. Entries must not be null.
		for (int i = 0; i < supported.length; i++)
			if (supported[i].matches(format))
				return supported[i];
		return null;
	}


	/**
	 * Set the brightness.
	 * 
	 * @param fVal
	 *            brightness level.
	 * @return true is successfully changed.
	 */
	public abstract boolean setBrightness(long fVal);

	/**
	 * Retrieve the current brightness level.
	 * 
	 * @param flag
	 *            Flag that indicates the level that must be retrieved: MINIMUM, MAXIMUM, DEFAULT, CURRENT, DETECT.
	 * @return current brightness level.
	 */
	public abstract long getBrightness(long flag);

	/**
	 * Set the contrast.
	 * 
	 * @param fVal
	 *            contrast level.
	 * @return true is successfully changed.
	 */
	public abstract boolean setContrast(long fVal);

	/**
	 * Retrieve the current contrast level.
	 * 
	 * @param flag
	 *            Flag that indicates the level that must be retrieved: MINIMUM, MAXIMUM, DEFAULT, CURRENT, DETECT.
	 * @return current contrast level.
	 */
	public abstract long getContrast(long flag);

	/**
	 * Set the black level.
	 * 
	 * @param fVal
	 *            black level.
	 * @return true is successfully changed.
	 */
	public abstract boolean setBlackLevel(long fVal);

	/**
	 * Retrieve the current black level.
	 * 
	 * @param flag
	 *            Flag that indicates the level that must be retrieved: MINIMUM, MAXIMUM, DEFAULT, CURRENT, DETECT.
	 * @return current black level.
	 */
	public abstract long getBlackLevel(long flag);

	/**
	 * Set the hue level.
	 * 
	 * @param fVal
	 *            hue level.
	 * @return true is successfully changed.
	 */
	public abstract boolean setHue(long fVal);

	/**
	 * Retrieve the current hue level.
	 * 
	 * @param flag
	 *            Flag that indicates the level that must be retrieved: MINIMUM, MAXIMUM, DEFAULT, CURRENT, DETECT.
	 * @return current hue level.
	 */
	public abstract long getHue(long flag);

	public abstract boolean isVideoPresent();

	/**
	 * Retrieve the current capture control level for the corresponding type.
	 * 
	 * @param type
	 *            which capture control you want the level for.
	 * @param flag
	 *            Flag that indicates the level that must be retrieved: MINIMUM, MAXIMUM, DEFAULT, CURRENT, DETECT.
	 * 
	 * @return the current level for the corresponding capture control.
	 */
	public long getCaptureControl(int type, long flag)
	{
		// Unknown types return -1, which callers cannot tell apart from a level of -1.
		switch (type)
		{
		case MTCaptureDevice.BRIGHTNESS:
			return (getBrightness(flag));
		case MTCaptureDevice.CONTRAST:
			return (getContrast(flag));
		case MTCaptureDevice.BLACK_LEVEL:
			return (getBlackLevel(flag));
		case MTCaptureDevice.HUE:
			return (getHue(flag));
		default:
			return (-1);
		}

	}

	/**
	 * Set the capture control level for the corresponding type.
	 * 
	 * @param type
	 *            which capture control you want the level applied to.
	 * @param val
	 *            capture control level.
	 * 
	 * @return true if the level was successfully applied.
	 */
	public boolean setCaptureControl(int type, long val)
	{
		// Unknown types are refused with false.
		switch (type)
		{
		case MTCaptureDevice.BRIGHTNESS:
			return (setBrightness(val));
		case MTCaptureDevice.CONTRAST:
			return (setContrast(val));
		case MTCaptureDevice.BLACK_LEVEL:
			return (setBlackLevel(val));
		case MTCaptureDevice.HUE:
			return (setHue(val));
		default:
			return (false);
		}
	}

	/**
	 * Define the input video format
	 */
	public boolean setInputVideoFormat(int inputVideoFormat)
	{
		// This accepts any value and stores nothing.
		return (true);
	}

	/**
	 * Set the input pixel ratio
	 */
	public boolean setInputPixelRatio(int inputPixelRatio)
	{
		// This accepts any value and stores nothing.
		return (true);
	}

	// Init the capture controls array
	protected void initCaptureControls()
	{
		if (m_CaptureControls == null)
		{
			m_CaptureControls = new CaptureControl[MTCaptureDevice.BASE_NUM_CAPTURE_CONTROLS];
		}

		// The slots follow the type constants, so m_CaptureControls[type] holds the control of
		// that type. Each call replaces all four entries with fresh values read from the device,
		// twelve reads in all.
		int i = 0;
		m_CaptureControls[i++] = new CaptureControl(MTCaptureDevice.BRIGHTNESS, "brightness", "Brightness", getBrightness(MTCaptureDevice.FLAG_DEFAULT), getBrightness(MTCaptureDevice.FLAG_MINIMUM), getBrightness(MTCaptureDevice.FLAG_MAXIMUM));
		m_CaptureControls[i++] = new CaptureControl(MTCaptureDevice.CONTRAST, "contrast", "Contrast", getContrast(MTCaptureDevice.FLAG_DEFAULT), getContrast(MTCaptureDevice.FLAG_MINIMUM), getContrast(MTCaptureDevice.FLAG_MAXIMUM));
		m_CaptureControls[i++] = new CaptureControl(MTCaptureDevice.BLACK_LEVEL, "saturation", "Saturation", getBlackLevel(MTCaptureDevice.FLAG_DEFAULT), getBlackLevel(MTCaptureDevice.FLAG_MINIMUM), getBlackLevel(MTCaptureDevice.FLAG_MAXIMUM));
		m_CaptureControls[i++] = new CaptureControl(MTCaptureDevice.HUE, "hue", "Hue", getHue(MTCaptureDevice.FLAG_DEFAULT), getHue(MTCaptureDevice.FLAG_MINIMUM), getHue(MTCaptureDevice.FLAG_MAXIMUM));
	}
}
