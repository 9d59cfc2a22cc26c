/*
 * Wraps a native VisionRGB capture library as a JMF capture device built on MTCaptureDevice. When
 * the class loads, it loads the library, counts the inputs once through init and adds a protocol
 * prefix to JMF. getCaptureDevice then opens one input, registers an RGBDeviceQuery for it with
 * CaptureDeviceManager and reads the live control ranges. Each instance reaches the hardware
 * through native methods keyed by its device index. Open, close, read, format and setter calls run
 * under the class-wide g_Mtx lock, while the getters call the native layer directly. Palette
 * numbers map to JMF formats through getFormat and back through formatToPalette.
 */
package com.briberia.streaming.tools.media.capture.VisionRGB;

import com.briberia.common.util.FileUtilities;
import com.briberia.icontrol.streaming.media.AudioGroupedSettings;
import com.briberia.icontrol.streaming.media.VideoGroupedSettings;
import com.briberia.icontrol.streaming.media.codec.video.mpeg4.Mpeg4Settings;
import com.briberia.streaming.tools.media.capture.MTCaptureDevice;
import com.briberia.streaming.tools.media.format.RGBToYUVFormat;

import java.awt.Dimension;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.PackageManager;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import org.apache.log4j.Logger;

/**
 * JMF VisionRGB capture device
 */
public class Capture extends MTCaptureDevice {

	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(Capture.class);
	
	/**
	 * Static info
	 */
	private static int g_NumInputs = -1;
	/**
	 * Class-wide lock shared by every instance. It guards g_NumInputs, whose -1 means not yet
	 * counted, and serializes the native open, close, read, format and setter calls across all
	 * inputs.
	 */
	private static Object g_Mtx = new Object();

	/*
	 * NON-static info for each device instance
	 */
	private int m_DeviceIndx=0;
	
	/** VisionRGB MT specific Capture Controls, from 0-3, 2 is blacklevel for compatibility reason with MTCaptureDevice */
	public static final int PHASE				= 4;
	/**
	 * Control type ids routed by getCaptureControl and setCaptureControl. Values 4 to 7 sit after
	 * the base class controls.
	 */
	public static final int HOR_SCALE			= 5;
	public static final int HOR_OFFSET			= 6;
	public static final int VER_OFFSET			= 7;

	/**
	 * Input pixel formats
	 */
	public static final int RGBPIXELFORMAT_UNKNOWN  = -1;
	/**
	 * Palette numbers run from 0 to 5, in the same order as INPUT_VIDEO_FORMATS,
	 * INPUT_VIDEO_FORMAT_MAX_FRAME_RATES and the depths table in paletteToDepth.
	 */
	public static final int FIRSTPIXELFORMAT 		= RGBPIXELFORMAT_UNKNOWN + 1;
	public static final int RGBPIXELFORMAT_555 		= FIRSTPIXELFORMAT;
	public static final int RGBPIXELFORMAT_565 		= RGBPIXELFORMAT_555 + 1;
	public static final int RGBPIXELFORMAT_888 		= RGBPIXELFORMAT_565 + 1;
	/**
	 * The three YUV420P palettes are described by RGBToYUVFormat, which carries the palette number
	 * so formatToPalette can recover it.
	 */
	public static final int PIXELFORMAT_RGB555_YUV420P		= RGBPIXELFORMAT_888 + 1;
	public static final int PIXELFORMAT_RGB565_YUV420P		= PIXELFORMAT_RGB555_YUV420P + 1;
	public static final int PIXELFORMAT_RGB888_YUV420P		= PIXELFORMAT_RGB565_YUV420P + 1;
	/**
	 * Equals 6, and bounds the palette loop in RGBDeviceQuery.init.
	 */
	public static final int RGBPIXELFORMAT_COUNT	= PIXELFORMAT_RGB888_YUV420P + 1;

	/**
	 * Indexed by palette number. setInputVideoFormat accepts only indexes inside this array, 0 to
	 * 5.
	 */
	public static final String[] INPUT_VIDEO_FORMATS = new String[] {
		"RGB-555",
		"RGB-565",
		"RGB-888",
		"RGB-555 to YUV420P",
		"RGB-565 to YUV420P",
		"RGB-888 to YUV420P",
	};

	/**
	 * Indexed like INPUT_VIDEO_FORMATS: the direct RGB palettes are capped at 30 fps and the
	 * converted YUV420P ones at 60 fps.
	 */
	public static final float[] INPUT_VIDEO_FORMAT_MAX_FRAME_RATES = new float[] {
		30.0F,
		30.0F,
		30.0F,
		60.0F,
		60.0F,
		60.0F,
	};

	public static final boolean[] INPUT_VIDEO_FORMAT_HAS_CC = new boolean[] {
		false
	};

	/**
	 * Pixel ratios supported
	 */
	public static final String[] INPUT_PIXEL_RATIOS = new String[] {
		"SQUARE",
		"SQUARE",
		"SQUARE",
		"SQUARE",
		"SQUARE",
	};	
	
	
	/**
	 * Candidate capture sizes. RGBDeviceQuery pairs each one with every palette to build the
	 * advertised format list, giving 13 sizes times 6 palettes, or 78 candidates before duplicates
	 * are dropped.
	 */
	public static final Dimension[] INPUT_PIXEL_RATIO_FULL_CAPTURE_IMAGE_SIZES = new Dimension[] {
		new Dimension(160, 120),
		new Dimension(176, 144),
		new Dimension(320, 240),
		new Dimension(352, 288),
		new Dimension(640, 384),
		new Dimension(640, 480),
		new Dimension(680, 384),
		new Dimension(800, 600),
		new Dimension(1024, 768),
		new Dimension(1280, 768),
		new Dimension(1360, 768),
		new Dimension(1280, 1024),
		new Dimension(1600, 1200)
	};
	
	/**
	 * The free, supported, grouped video and audio settings
	 */
	static final VideoGroupedSettings[] SUPPORTED_VIDEO_GROUPED_SETTINGS = new VideoGroupedSettings[] {
		Mpeg4Settings.VIDEO[2],
		Mpeg4Settings.VIDEO[3],
		Mpeg4Settings.VIDEO[4],
		Mpeg4Settings.VIDEO[5],
		Mpeg4Settings.VIDEO[6],
		new VideoGroupedSettings("MVC3/RTP", new Dimension(640,384), new Dimension(640,384), 0.1f, 0.7f, 30.0f), // 640,384 @ 30 fps
		Mpeg4Settings.VIDEO[7],
		new VideoGroupedSettings("MVC3/RTP", new Dimension(680,384), new Dimension(680,384), 0.1f, 0.7f, 30.0f), // 680,384 @ 30 fps
		Mpeg4Settings.VIDEO[8],
		Mpeg4Settings.VIDEO[9],
		new VideoGroupedSettings("MVC3/RTP", new Dimension(1280,768), new Dimension(1280,768), 0.1f, 0.7f, 30.0f), // 1280,768 @ 30
		Mpeg4Settings.VIDEO[10],
		new VideoGroupedSettings("MVC3/RTP", new Dimension(1360,768), new Dimension(1360,768), 0.1f, 0.7f, 30.0f), // 1360,768 @ 30
		Mpeg4Settings.VIDEO[11],
		
		new VideoGroupedSettings("MVC3/RTP", new Dimension(320,240), new Dimension(320,240), 0.33f, 0.82f, 60.0f),
		new VideoGroupedSettings("MVC3/RTP", new Dimension(352,288), new Dimension(352,288), 0.3f, 0.8f, 60.0f),
		new VideoGroupedSettings("MVC3/RTP", new Dimension(640,384), new Dimension(640,384), 0.1f, 0.7f, 60.0f),
		new VideoGroupedSettings("MVC3/RTP", new Dimension(640,480), new Dimension(640,480), 0.1f, 0.7f, 60.0f),
		new VideoGroupedSettings("MVC3/RTP", new Dimension(680,384), new Dimension(680,384), 0.1f, 0.7f, 60.0f),
		new VideoGroupedSettings("MVC3/RTP", new Dimension(800,600), new Dimension(800,600), 0.1f, 0.7f, 60.0f),
		new VideoGroupedSettings("MVC3/RTP", new Dimension(1024,768), new Dimension(1024,768), 0.1f, 0.7f, 60.0f),
		new VideoGroupedSettings("MVC3/RTP", new Dimension(1280,768), new Dimension(1280,768), 0.1f, 0.7f, 60.0f),
		new VideoGroupedSettings("MVC3/RTP", new Dimension(1280,1024), new Dimension(1280,1024), 0.1f, 0.7f, 60.0f),
		new VideoGroupedSettings("MVC3/RTP", new Dimension(1360,768), new Dimension(1360,768), 0.1f, 0.7f, 60.0f),
	};

	static final AudioGroupedSettings[] SUPPORTED_AUDIO_GROUPED_SETTINGS = new AudioGroupedSettings[] {
		new AudioGroupedSettings("g723/rtp", 8000, 16, 1, 6.394f, -1), // 8000, 16, 1
		new AudioGroupedSettings("mpegaudio/rtp", 22050,	16, 1, 31.607f, 250), // 22050, 16, 1
		new AudioGroupedSettings("mpegaudio/rtp", 22050,	16, 2, 64.403f, 600), // 22050, 16, 2
		new AudioGroupedSettings("mpegaudio/rtp", 44100,	16, 1, 63.9f, 600), // 44100, 16, 1
		new AudioGroupedSettings("mpegaudio/rtp", 44100,	16, 2, 128.304f, 1200) // 44100, 16, 2
	};
	
	/** Used input image with */ 
	public int	m_InputWidth;

	/** Used input image height */
	public int m_InputHeight;
	
	/** Actual scaled width of capturing image */
	int m_ScaledWidth;

	/** Actual scaled height of capturing image */
	int m_ScaledHeight;
	
	/** Number of frames read since the last format change */
	long counter = 0L;

	/** Cumulated read time in ms since the last format change */
	long cumDelay = 0L;
	
	static {
		/*
		 * Loads the dlls.
		 */
		try	{
			// A load failure is only logged, so class initialization still goes on to init()
			// below.
			FileUtilities.loadLibrary("VisionRGB");
			log.info("<clinit> - Library VisionRGB loaded ");
		}
		catch (Exception e)	{
			log.error("<clinit> - Cannot load VisionRGB library", e);
		}
		
		/*
		 * This will detect all the available VisionRGB capture devices
		 */
		Capture.init();
		
		/*
		 * Add the package
		 */
		try	{
			Vector protocols = PackageManager.getProtocolPrefixList();
			protocols.add("com.briberia.streaming.tools");
			PackageManager.setProtocolPrefixList(protocols);
		} catch (Exception e) {
			log.error("<clinit> - Cannot set protocol prefix", e);
		}
	}
	
	/**
	 * Init the JMF VisionRGB capture device, call once only
	 */
	public static void init() {
		// The -1 sentinel lets later calls, including the one from the static block, skip _Init
		// once a non-negative count is stored. The lock stops two threads from both calling _Init.
		synchronized (g_Mtx) {
			if (g_NumInputs < 0) {
				g_NumInputs = Capture._Init();
			}
		}
	}
	
	/**
	 * Get the number of detected inputs
	 * @return the number of inputs
	 */
	public static int getNumInputs() {
		// Read without the lock. It is -1 until init has run, and otherwise whatever count _Init
		// returned.
		return g_NumInputs;
	}
	
	/**
	 * Get the capture device
	 * @param deviceNum the device number to be opened
	 * @return the capture device if it was opened or null if not
	 */
	public static Capture getCaptureDevice(int deviceNum) {
		synchronized (g_Mtx) {
			// Rejects the call when no input was detected or the number is past the last input.
			// For example, with 2 inputs only 0 and 1 get through to _Open.
			if (g_NumInputs <= 0 || deviceNum >= g_NumInputs) {
				return null;
			}
			
			// The native open must succeed before a Java object is built, which is why the
			// constructor marks the device open unconditionally.
			if (!Capture._Open(deviceNum)) {
				log.error("getCaptureDevice - Could not open VisionRGB device " + deviceNum);
				return null;
			}

			Capture capture = new Capture(deviceNum);
			
			// Makes sure the CaptureDeviceManager will find the device so that we can grab it.
			CaptureDeviceInfo deviceInfo = CaptureDeviceManager.getDevice(RGBDeviceQuery.deviceName(deviceNum));

			// The first open of an input builds and registers an RGBDeviceQuery under deviceName.
			// Later opens that find the name registered reuse that info instead of scanning the
			// formats again.
			if (deviceInfo == null) {
				deviceInfo = new RGBDeviceQuery(capture, deviceNum);
				capture.videoDevice = deviceInfo;
				try {
					log.info("getCaptureDevice - Add VisionRGB Device: " + deviceInfo);
					// A failed registration is only logged. The capture is still returned and
					// still holds the new device info.
					if (!CaptureDeviceManager.addDevice(deviceInfo)) {
						log.error("getCaptureDevice - Could not add device VisionRGB input " + deviceNum + " to the CaptureDeviceManager");
					}
				} catch (Exception e) {
					log.error("getCaptureDevice - Cannot add device to CaptureDeviceManager", e);
				}
			} else {
				capture.videoDevice = deviceInfo;
			}
			
			
			log.debug("Return capture=" + capture);
			
			/*
			 * Initially refresh the capture device controls
			 */
			capture.initCaptureControls();
			
			return capture;
		}
	}
	
	/**
	 * Constructor
	 * @param deviceIndx the device index
	 */
	private Capture(int deviceIndx) {
		// Called only from getCaptureDevice, after _Open has succeeded for this index.
		this.m_DeviceIndx = deviceIndx;
		this.isCaptureDeviceOpen = true;
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#nativeClose()
	 */
	protected void nativeClose() {
		// Closes under the class lock first, then sets the index to -1 under the instance lock, so
		// any later native call from this object receives -1.
		synchronized (g_Mtx) {
			_Close(m_DeviceIndx);
			synchronized (this) {
				this.m_DeviceIndx = -1;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#getType()
	 */
	public String getType() {
		// Type tag that matches the rgb prefix used in device names and locators.
		return "rgb";
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#getNumCaptureInputs()
	 */
	public int getNumCaptureInputs() {
		return getNumInputs();
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#getInputVideoFormats()
	 */
	public String[] getInputVideoFormats() {
		return Capture.INPUT_VIDEO_FORMATS;
	}

	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#getMaxFrameRates()
	 */
	public float[] getMaxFrameRates() {
		return Capture.INPUT_VIDEO_FORMAT_MAX_FRAME_RATES;
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#getInputVideoHasCC()
	 */
	public boolean[] getInputVideoHasCC() {
		return Capture.INPUT_VIDEO_FORMAT_HAS_CC;
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#getInputPixelRatios()
	 */
	public String[] getInputPixelRatios() {
		return INPUT_PIXEL_RATIOS;
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#getInputPixelRatioFullCaptureImageSizes()
	 */
	public Dimension[] getInputPixelRatioFullCaptureImageSizes() {
		return INPUT_PIXEL_RATIO_FULL_CAPTURE_IMAGE_SIZES;
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#getVideoGroupedSettings()
	 */
	public VideoGroupedSettings[] getVideoGroupedSettings() {
		return SUPPORTED_VIDEO_GROUPED_SETTINGS;
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#getAudioGroupedSettings()
	 */
	public AudioGroupedSettings[] getAudioGroupedSettings() {
		return SUPPORTED_AUDIO_GROUPED_SETTINGS;
	}
	
	/**
	 * Read the next RGB frame from the capture device
	 */
	public int readNextFrame(int[] pixels, int offset, int bytes) {
		// Holds the class lock for the whole native read, so reads on different inputs never
		// overlap each other, format changes or control setters.
		synchronized (g_Mtx) {
			long t1 = System.currentTimeMillis();
			// The native read fills pixels, and its return value goes back to the caller
			// unchanged.
			int ret = this._Read(m_DeviceIndx, pixels, bytes);
			long t2 = System.currentTimeMillis();
			long diff = t2-t1;
			
			// These statistics cover only the reads since the last setFormat, which resets both
			// counters.
			cumDelay += diff;
			counter++;
			
			// Logs the mean read time every 30 frames. For example, 30 reads totalling 450 ms
			// print Avg: 15.
			if ((counter % 30L == 0L) && log.isDebugEnabled()) {
				log.debug("readNextFrame - Capture Avg: " + (cumDelay / counter) + " curr=" + diff);
			}
			
			return ret;
		}
	}
	
	/**
	 * There is no native start or stop step, so both methods just report 0.
	 */
	public int start() {
		return 0;
	}
	
	public int stop() {
		return 0;
	}

	/**
	 * Checks the request by first building its JMF format, so an unknown palette returns -1
	 * without touching the device.
	 */
	public int setFormat(int depth, int palette, int width, int height, float fps) {
		Dimension size = new Dimension(width, height);
		VideoFormat format = this.getFormat(palette, size, fps);
		
		if (format == null) {
			return -1;
		}

		// Resets the read timing before the change, so the averages in readNextFrame describe only
		// the new format.
		cumDelay = 0L;
		counter = 0L;
		
		int ret = 0;
		synchronized (g_Mtx) {
			// the native palette numbering is one-based
			ret = this._setFormat(m_DeviceIndx, depth, palette+1, width, height, fps);
		}
		
		// Only a native result of 1 counts as success. Any other value leaves the previous scaled
		// size in place and is returned as is.
		if (ret == 1) { // OK
			m_ScaledWidth = width;
			m_ScaledHeight = height;
		}
		
		return ret;
	}
	
	public int getInputWidth() {
		return m_InputWidth;
	}
	
	public int getInputHeight() {
		return m_InputHeight;
	}
	
	/**
	 * The scaled size is the last width and height for which setFormat succeeded, and 0 before
	 * that.
	 */
	public int getScaledWidth() {
		return m_ScaledWidth;
	}

	public int getScaledHeight() {
		return m_ScaledHeight;
	}
	
	/**
	 * Passes -1, which JMF treats as an unspecified frame rate, so the result describes the
	 * palette and size alone.
	 */
	public VideoFormat paletteToFormat(int palette, Dimension size) {
		return this.getFormat(palette, size, -1.0f);
	}
	
	private VideoFormat getFormat(int palette, Dimension size, float frameRate) {
		VideoFormat format = null;
		// This is a pixel count, not a byte count: each case scales it by its own bytes per pixel.
		int bytesPerFrame = size.width * size.height;
		
		switch (palette) {
			// Packed 16-bit RGB in a byte array at two bytes per pixel, so 640x480 gives 614400
			// bytes. The masks select 5 bits each of red, green and blue.
			case RGBPIXELFORMAT_555:
				format = new RGBFormat(size, bytesPerFrame*2,
					Format.byteArray, frameRate, 16, 0x7C00, 0x03E0, 0x001F);
				break;
			// Differs from 555 only in the 6-bit green mask 0x07E0, which formatToPalette uses to
			// tell the two apart.
			case RGBPIXELFORMAT_565:
				format = new RGBFormat(size, bytesPerFrame*2,
					Format.byteArray, frameRate, 16, 0xF800, 0x07E0, 0x001F);
				break;
			case RGBPIXELFORMAT_888:
				// One int per pixel, so the length is the pixel count itself: 307200 for 640x480,
				// at 32 bits per pixel.
				format = new RGBFormat(size, bytesPerFrame,
					Format.intArray, frameRate, 32, 0xFF0000, 0x00FF00, 0x0000FF);
				break;
			case PIXELFORMAT_RGB555_YUV420P:
				{
					// Planar YUV 4:2:0 output, with a full Y plane followed by quarter-size U and
					// V planes. For 640x480 the buffer is 460800 bytes, the Y stride is 640, the
					// chroma stride is 320, and the planes start at 0, 307200 and 384000. The
					// input depth and palette number come last.
					format = new RGBToYUVFormat(size, bytesPerFrame * 3 / 2,
						Format.byteArray, frameRate, 
						YUVFormat.YUV_420, size.width, size.width / 2, 0, bytesPerFrame, bytesPerFrame + (bytesPerFrame / 4),
						16, PIXELFORMAT_RGB555_YUV420P);	
				}
				break;

			case PIXELFORMAT_RGB565_YUV420P:
				{
					// Same layout as the 555 case. Only the palette number passed at the end
					// differs.
					format = new RGBToYUVFormat(size, bytesPerFrame * 3 / 2,
						Format.byteArray, frameRate, 
						YUVFormat.YUV_420, size.width, size.width / 2, 0, bytesPerFrame, bytesPerFrame + (bytesPerFrame / 4),
						16, PIXELFORMAT_RGB565_YUV420P);	
				}
				break;

			case PIXELFORMAT_RGB888_YUV420P:
				{
					// Uses a 32-bit input depth, matching the RGB-888 direct palette.
					format = new RGBToYUVFormat(size, bytesPerFrame * 3 / 2,
						Format.byteArray, frameRate, 
						YUVFormat.YUV_420, size.width, size.width / 2, 0, bytesPerFrame, bytesPerFrame + (bytesPerFrame / 4),
						32, PIXELFORMAT_RGB888_YUV420P);	
				}
				break;
				
			default:
				// Unknown palettes yield null, which setFormat turns into -1 and tryFormat skips.
				log.debug("getFormat() No format for palette=" + palette + " size=" + size + " frameRate=" + frameRate);
				break;
		}
		
		return format;
	}

	public int formatToPalette(Format format) {
		// Returns -1 for null and for any format not recognised below.
		if (format == null) {
			return -1;
		}
		
		if (format instanceof RGBFormat) {
			RGBFormat rgbf = (RGBFormat) format;
			int bpp = rgbf.getBitsPerPixel();

			// 16-bit RGB is split by its green mask, and any green mask other than 0x07E0 counts
			// as 555. 32 bits maps to 888, and other depths fall through to -1.
			switch (bpp) {
				case 16:
					if (rgbf.getGreenMask() == 0x07E0) {
						return RGBPIXELFORMAT_565;
					} else {
						return RGBPIXELFORMAT_555;
					}

				case 32:
					return RGBPIXELFORMAT_888;

				default:
					break;
			}
		} else if (format instanceof RGBToYUVFormat) {
			// Converted formats carry their palette number, so it is returned directly.
			return ((RGBToYUVFormat)format).getPixelFormat();
		}

		return -1;
	}

	public int paletteToDepth(int palette) {

		// Input bit depth per palette number, in constant order: 0 to 2 are direct RGB and 3 to 5
		// are converted to YUV420P.
		int depths[] = {
			16, 16, 32,
			16, 16, 32,
		};

		// Out-of-range palettes give 0 rather than an exception.
		if (palette < 0 || palette >= depths.length) {
			return 0;
		}

		return depths[palette];
	}

	/**
	 * The setters run under the class lock, while the matching getters call the native layer
	 * without it.
	 */
	public boolean setBrightness(long val) {
		boolean result;
		synchronized(g_Mtx) {
			result = _setBrightness(m_DeviceIndx, val);
		}
		return result;
	}
	
	public long getBrightness(long flag) {
		return _getBrightness(m_DeviceIndx, flag);
	}

	public boolean setContrast(long val) {
		boolean result;
		synchronized(g_Mtx) {
			result = _setContrast(m_DeviceIndx, val);
		}
		return result;
	}
	
	public long getContrast(long flag) {
		return _getContrast(m_DeviceIndx, flag);
	}

	public boolean setBlackLevel(long val) {
		boolean result;
		synchronized(g_Mtx) {
			result = _setBlackLevel(m_DeviceIndx, val);
		}
		return result;
	}
	
	public long getBlackLevel(long flag) {
		return _getBlackLevel(m_DeviceIndx, flag);
	}

	/**
	 * Hue has no native call: setHue always returns false and getHue always returns 0.
	 */
	public boolean setHue(long hue) {
		return false;
	}
	
	public long getHue(long flag) {
		return 0L;
	}

	public boolean setPhase(long val) {
		boolean result;
		synchronized(g_Mtx) {
			result = _setPhase(m_DeviceIndx, val);
		}
		return result;
	}
	
	public long getPhase(long flag) {
		return _getPhase(m_DeviceIndx, flag);
	}

	public boolean setHorScale(long val) {
		boolean result;
		synchronized(g_Mtx) {
			result = _setHorScale(m_DeviceIndx, val);
		}
		return result;
	}
	
	public long getHorScale(long flag) {
		return _getHorScale(m_DeviceIndx, flag);
	}

	public boolean setHorOffset(long val) {
		boolean result;
		synchronized(g_Mtx) {
			result = _setHorOffset(m_DeviceIndx, val);
		}
		return result;
	}
	
	public long getHorOffset(long flag) {
		return _getHorOffset(m_DeviceIndx, flag);
	}

	public boolean setVerOffset(long val) {
		boolean result;
		synchronized(g_Mtx) {
			result = _setVerOffset(m_DeviceIndx, val);
		}
		return result;
	}
	
	public long getVerOffset(long flag) {
		return _getVerOffset(m_DeviceIndx, flag);
	}

	public boolean setSampleRate(long val) {
		boolean result;
		synchronized(g_Mtx) {
			result = _setSampleRate(m_DeviceIndx, val);
		}
		return result;
	}
	
	public long getSampleRate(long flag) {
		return _getSampleRate(m_DeviceIndx, flag);
	}

	public String getDescription() {
		return _getDescription(m_DeviceIndx);
	}

	/**
	 * The rectangle goes to the native layer as given, and the result is its success flag.
	 */
	public boolean crop(long left, long top, long right, long bottom) {
		boolean result;
		synchronized(g_Mtx) {
			result = _crop(m_DeviceIndx, left, top, right, bottom);
		}
		return result;
	}
	
	public boolean isVideoPresent() {
		boolean result;
		synchronized(g_Mtx) {
			result = _isVideoPresent(m_DeviceIndx);
		}
		return result;
	}
	
	public boolean setInputVideoFormat(int inputVideoFormat) {
		// Accepts 0 to 5, the indexes of INPUT_VIDEO_FORMATS. Out-of-range values are logged and
		// leave mInputVideoFormat unchanged.
		if (inputVideoFormat >= 0 && inputVideoFormat < Capture.INPUT_VIDEO_FORMATS.length) {
			mInputVideoFormat = inputVideoFormat;
			return true;
		} else {
			log.error("setInputVideoFormat - invalid value: " + inputVideoFormat);

			return false;
		}
	}
	
	/**
	 * Create the list of controls available, free, description, etc.
	 * These may change depending on the input started and overriden
	 */
	protected void initCaptureControls() {
		// Allocates eight slots only on the first call, so later refreshes overwrite the same
		// array. The four controls added below take the slots from BASE_NUM_CAPTURE_CONTROLS
		// upward, so the array must hold that many plus four.
		if (m_CaptureControls == null)
			m_CaptureControls = new MTCaptureDevice.CaptureControl[8];

		// The base class fills its controls first. This method then sets the BLACK_LEVEL
		// description and appends the four VisionRGB controls.
		super.initCaptureControls();
		int i = BASE_NUM_CAPTURE_CONTROLS;

		// flags: 2 = current value, 0 = minimum, 1 = maximum
		m_CaptureControls[BLACK_LEVEL].desc = "Black Level";
		// Each new control reads its value and range from the device at the moment of the call, so
		// every call to this method refreshes them.
		m_CaptureControls[i++] = new MTCaptureDevice.CaptureControl(PHASE, "phase", "Phase",
			getPhase(2L), getPhase(0L), getPhase(1L));
		m_CaptureControls[i++] = new MTCaptureDevice.CaptureControl(HOR_SCALE, "horScale", "Horizontal Scale",
			getHorScale(2L), getHorScale(0L), getHorScale(1L));
		m_CaptureControls[i++] = new MTCaptureDevice.CaptureControl(HOR_OFFSET, "horOffset", "Horizontal Offset",
			getHorOffset(2L), getHorOffset(0L), getHorOffset(1L));
		m_CaptureControls[i++] = new MTCaptureDevice.CaptureControl(VER_OFFSET, "verOffset", "Vertical Offset",
			getVerOffset(2L), getVerOffset(0L), getVerOffset(1L));
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#getCaptureControl(int, long)
	 */
	public long getCaptureControl(int type, long flag) {
		// Routes the four VisionRGB types to their own accessors and passes every other type to
		// the base class.
		switch (type) {
			case PHASE: return getPhase(flag);
			case HOR_SCALE: return getHorScale(flag);
			case HOR_OFFSET: return getHorOffset(flag);
			case VER_OFFSET: return getVerOffset(flag);
		}
		return super.getCaptureControl(type, flag);
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.tools.media.capture.MTCaptureDevice#setCaptureControl(int, long)
	 */
	public boolean setCaptureControl(int type, long val) {
		// Mirrors the routing in getCaptureControl for writes.
		switch (type) {
			case PHASE: return setPhase(val);
			case HOR_SCALE: return setHorScale(val);
			case HOR_OFFSET: return setHorOffset(val);
			case VER_OFFSET: return setVerOffset(val);
		}
		return super.setCaptureControl(type, val);
	}
	
	/**
	 * VisionRGB Processing
	 */
	private static native int _Init(); // returns # of input signals
	/**
	 * Every native entry point takes the device index first, and the palette given to _setFormat
	 * is one-based. _Read and _setFormat are instance methods, while the rest are static.
	 */
	private static native boolean _Open(int deviceIndx);
	private static native void _Close(int deviceIndx);
	private native int _Read(int deviceIndx, int[] pixels, int bytes);
	private native int _setFormat(int deviceIndx, int depth, int palette, int width, int height, float fps);
	private static native boolean _isVideoPresent(int deviceIndx);
	
	/* Controls */
	private static native boolean _setBrightness(int deviceIndx, long val); 
	private static native long _getBrightness(int deviceIndx, long flag); 
	private static native boolean _setContrast(int deviceIndx, long val); 
	private static native long _getContrast(int deviceIndx, long flag); 
	private static native boolean _setBlackLevel(int deviceIndx, long val); 
	private static native long _getBlackLevel(int deviceIndx, long flag); 
	private static native boolean _setPhase(int deviceIndx, long val); 
	private static native long _getPhase(int deviceIndx, long flag); 
	private static native boolean _setHorScale(int deviceIndx, long val); 
	private static native long _getHorScale(int deviceIndx, long flag); 
	private static native boolean _setHorOffset(int deviceIndx, long val); 
	private static native long _getHorOffset(int deviceIndx, long flag); 
	private static native boolean _setVerOffset(int deviceIndx, long val); 
	private static native long _getVerOffset(int deviceIndx, long flag); 
	private static native long _getSampleRate(int deviceIndx, long flag); 
	private static native boolean _setSampleRate(int deviceIndx, long val);
	
	private static native String _getDescription(int deviceIndx);
	private static native boolean _crop(int deviceIndx, long left, long top, long right, long bottom);
}
