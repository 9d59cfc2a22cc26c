/*
 * Wraps a native file decoder as a JMF capture device. The static initializer loads the native
 * libraries, runs _Init once to count inputs, and adds this package to JMF's protocol prefix list.
 * getCaptureDevice opens a file through _Open, wraps the returned index in a Capture, and
 * registers a FileDeviceQuery for it with CaptureDeviceManager. That registration probes frame
 * sizes through setFormat and readNextFrame. Each native call runs while holding the class-wide
 * lock g_Mtx, so instances share one serialized native decoder.
 */
package com.briberia.streaming.tools.media.capture.File;

import com.briberia.common.util.FileUtilities;
import com.briberia.icontrol.streaming.media.AudioGroupedSettings;
import com.briberia.icontrol.streaming.media.VideoGroupedSettings;
import com.briberia.icontrol.streaming.media.codec.video.mpeg4.Mpeg4Settings;
import com.briberia.streaming.tools.media.capture.MTCaptureDevice;

import java.awt.Dimension;
import java.util.Vector;

import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.PackageManager;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import org.apache.log4j.Logger;

public class Capture extends MTCaptureDevice
{
    private static final Logger log = Logger.getLogger(Capture.class);

    /**
     * -1 means _Init has not run yet; getCaptureDevice opens files only while this is above 0.
     */
    private static int g_NumInputs = -1;    
    /**
     * One lock for every instance, because the native side is reached through static methods keyed
     * by device index.
     */
    private static Object g_Mtx = new Object();

    /**
     * Index returned by _Open and passed to each native call; nativeClose sets it to -1.
     */
    private int m_DeviceIndx = 0;
    /**
     * Frames per second; getFrameRate reports it in hundredths.
     */
    private float m_FrameRate = 30.0f;

    static
    {
        // All four loads share one try, so a failure skips the later loads and is only logged, and
        // class initialization goes on.
        try {
            FileUtilities.loadLibrary("avcodec");
            log.info("<clinit> - Library avcodec loaded ");

            FileUtilities.loadLibrary("avutil");
            log.info("<clinit> - Library avutil loaded ");

            FileUtilities.loadLibrary("avformat");
            log.info("<clinit> - Library avformat loaded ");

            FileUtilities.loadLibrary("FileDecoder");
            log.info("<clinit> - Library FileDecoder loaded ");
        }
        catch (Exception e) {
            log.error("<clinit> - Cannot load FileDecoder library", e);
        }

        // If the natives are missing, this call to the native _Init throws UnsatisfiedLinkError,
        // which the catch above does not cover.
        init();

        try
       {
           @SuppressWarnings("unchecked")
           Vector<String> v = (Vector<String>)PackageManager.getProtocolPrefixList();
           v.add("com.briberia.streaming.tools");
           PackageManager.setProtocolPrefixList(v);
        }
       catch (Exception e) { log.error("<clinit> - Cannot set protocol prefix", e); }       
    }

    // These ARRAYS must be in SYNC
    public static final String[] INPUT_VIDEO_FORMATS = 
    {
        "file1.mpg"
    };
    /**
     * Indexed in parallel with INPUT_VIDEO_FORMATS; setInputVideoFormat bounds its argument by
     * that array's length.
     */
    public static final float[] INPUT_VIDEO_FORMAT_MAX_FRAME_RATES = 
    {
          30
    };
    public static final boolean[] INPUT_VIDEO_FORMAT_HAS_CC =
    {
        false
    };

    public static final String[] INPUT_PIXEL_RATIOS = 
    {
        "SQUARE",
        "SQUARE", "SQUARE", "SQUARE", "SQUARE"
    };
    public static final Dimension[] INPUT_PIXEL_RATIO_FULL_CAPTURE_IMAGE_SIZES =
    {
        new Dimension(320, 240),
        new Dimension(640, 384), new Dimension(640, 480),new Dimension(680, 384), new Dimension(800, 600), new Dimension(1024, 768), new Dimension(1280, 768), new Dimension(1360, 768), new Dimension(1280, 1024), new Dimension(1600, 1200)
    };

    /**
     * Mpeg4Settings entries are mixed with MVC3/RTP entries whose input and output sizes match,
     * first at 30 fps and then at 60 fps; getVideoGroupedSettings hands out this shared array.
     */
    static final VideoGroupedSettings[] SUPPORTED_VIDEO_GROUPED_SETTINGS = {
        Mpeg4Settings.VIDEO[0], Mpeg4Settings.VIDEO[1], Mpeg4Settings.VIDEO[2], Mpeg4Settings.VIDEO[3], Mpeg4Settings.VIDEO[4], Mpeg4Settings.VIDEO[5], Mpeg4Settings.VIDEO[6],

        // MVC Video Settings
        new VideoGroupedSettings("MVC3/RTP", new Dimension(640, 384), new Dimension(640, 384), 0.1f, 0.7f, 30.0f),
        Mpeg4Settings.VIDEO[7],
        new VideoGroupedSettings("MVC3/RTP", new Dimension(680, 384), new Dimension(680, 384), 0.1f, 0.7f, 30.0f),
        Mpeg4Settings.VIDEO[8],  Mpeg4Settings.VIDEO[9],
        new VideoGroupedSettings("MVC3/RTP", new Dimension(1280, 768), new Dimension(1280, 768), 0.1f, 0.7f, 30.0f),
        Mpeg4Settings.VIDEO[10],
        new VideoGroupedSettings("MVC3/RTP", new Dimension(1360, 768), new Dimension(1360, 768), 0.1f, 0.7f, 30.0f),
        Mpeg4Settings.VIDEO[11],

        // 4:3
        new VideoGroupedSettings("MVC3/RTP", new Dimension(320, 240), new Dimension(320, 240), 0.33f, 0.82f, 60.0f),

        // CIF
        new VideoGroupedSettings("MVC3/RTP", new Dimension(352, 288), new Dimension(352, 288), 0.3f, 0.8f, 60.0f),
        
        new VideoGroupedSettings("MVC3/RTP", new Dimension(640, 384), new Dimension(640, 384), 0.1f, 0.7f, 60.0f),
        new VideoGroupedSettings("MVC3/RTP", new Dimension(640, 480), new Dimension(640, 480), 0.1f, 0.7f, 60.0f),
        new VideoGroupedSettings("MVC3/RTP", new Dimension(680, 384), new Dimension(680, 384), 0.1f, 0.7f, 60.0f),

        new VideoGroupedSettings("MVC3/RTP", new Dimension(800, 600), new Dimension(800, 600), 0.1f, 0.7f, 60.0f),

        new VideoGroupedSettings("MVC3/RTP", new Dimension(1024, 768), new Dimension(1024, 768), 0.1f, 0.7f, 60.0f),

        new VideoGroupedSettings("MVC3/RTP", new Dimension(1280, 768), new Dimension(1280, 768), 0.1f, 0.7f, 60.0f),

        new VideoGroupedSettings("MVC3/RTP", new Dimension(1280, 1024), new Dimension(1280, 1024), 0.1f, 0.7f, 60.0f),
    
        new VideoGroupedSettings("MVC3/RTP", new Dimension(1360, 768), new Dimension(1360, 768), 0.1f, 0.7f, 60.0f),
    };

    /**
     * One g723 option at 8000 Hz mono, then mpegaudio at 22050 and 44100 Hz, each in mono and
     * stereo.
     */
    static final AudioGroupedSettings[] SUPPORTED_AUDIO_GROUPED_SETTINGS = {
        new AudioGroupedSettings("g723/rtp", 8000, 16, 1, 6.394f, -1),

        new AudioGroupedSettings("mpegaudio/rtp", 22050, 16, 1, 31.607f, 250),
        new AudioGroupedSettings("mpegaudio/rtp", 22050, 16, 2, 64.403f, 600),
        new AudioGroupedSettings("mpegaudio/rtp", 44100, 16, 1, 63.900f, 600),
        new AudioGroupedSettings("mpegaudio/rtp", 44100, 16, 2, 128.304f, 1200)
    };

    public int m_InputWidth;
    public int m_InputHeight;

    /**
     * Updated only when _setFormat returns 1, so a failed format keeps the previous size.
     */
    int m_ScaledWidth;
    int m_ScaledHeight;

    public boolean m_VideoPresent = true;

    /**
     * Running totals for timing native reads; setFormat resets both.
     */
    long counter = 0;
    long cumDelay = 0;

    /**
     * Set by getCaptureDevice right after construction, before the device is registered.
     */
    String filename = "";

    /**
     * The check inside the lock makes repeated calls run _Init only once, but a negative result
     * from _Init leaves the guard open, so a later call tries again.
     */
    public static void init()
   {
        synchronized(g_Mtx) { if (g_NumInputs < 0) { g_NumInputs = _Init(); } }
    }

    public static int getNumInputs() { return g_NumInputs; }

    /**
     * For example, fileId 7 opens "stream_7".
     */
    public static Capture getCaptureDevice(int fileId)
    {
        String filename = "stream_" + fileId;
        return getCaptureDevice(filename);
    }

    /**
     * Returns null when there are no inputs, when filename is null, or when _Open returns a
     * negative index. The whole sequence holds g_Mtx. Creating the FileDeviceQuery probes formats
     * through setFormat and readNextFrame, which lock g_Mtx again; Java monitors are reentrant, so
     * this nesting does not block. A device already registered under "mediafile:"+filename is
     * reused instead of probed again. initCaptureControls runs only after probing finishes.
     */
    public static Capture getCaptureDevice(String filename)
    {
        Capture capture = null;
        log.info("getCaptureDevice: " + filename);

        synchronized (g_Mtx) {
            if( (g_NumInputs > 0 ) && (filename != null) ) {
                int deviceIdx = _Open(filename);
                if( deviceIdx < 0 ) {
                    log.error("Could not open file " + filename);
                } else {
                    capture = new Capture(deviceIdx);
                    capture.filename = filename;

                    // Add Device to the CaptureDeviceManager
                    capture.videoDevice = CaptureDeviceManager.getDevice( FileDeviceQuery.deviceName(filename) );
                    if( capture.videoDevice == null ) {
                        capture.videoDevice  = new FileDeviceQuery(capture, filename);
                        try
                        {
                           log.info("Add MediaFile Device: " + capture.videoDevice);
                           if( CaptureDeviceManager.addDevice( capture.videoDevice ) == false) {
                              log.error("Could not add input " + filename + " to the CaptureDeviceManager");
                           }
                        }
                        catch(Exception e) { log.error("Cannot add device to CaptureDeviceManager", e); } 
                    }
                    log.debug("Return capture=" + capture);

                    // Init Capture Params - Allow codec to manage bitrate and specific encoding params.
                    capture.initCaptureControls();
                }
            }
        }
        return capture;
    }

    /**
     * Private, so instances come only from getCaptureDevice, which supplies an index already
     * opened by _Open.
     */
    private Capture(int deviceIndx)
    {
        m_DeviceIndx = deviceIndx;
        isCaptureDeviceOpen = true;
    }

    /**
     * The index becomes -1 under this object's monitor, so later native calls get -1 instead of
     * the closed index.
     */
    protected void nativeClose() {
        synchronized (g_Mtx) {
            _Close(m_DeviceIndx);
            synchronized (this) { m_DeviceIndx = -1; }
        }
    }

    public String getType() { return "mediafile"; }

    public String getFilename() {
        return filename;
    }

    public int getNumCaptureInputs() { return getNumInputs(); }

    public String[] getInputVideoFormats() { return INPUT_VIDEO_FORMATS; }
    public float[] getMaxFrameRates() { return INPUT_VIDEO_FORMAT_MAX_FRAME_RATES; }

    public boolean[] getInputVideoHasCC() { return INPUT_VIDEO_FORMAT_HAS_CC; }
    public String[] getInputPixelRatios() { return INPUT_PIXEL_RATIOS; }
    public Dimension[] getInputPixelRatioFullCaptureImageSizes(){return INPUT_PIXEL_RATIO_FULL_CAPTURE_IMAGE_SIZES;}

    public VideoGroupedSettings[] getVideoGroupedSettings() { return SUPPORTED_VIDEO_GROUPED_SETTINGS; }
    public AudioGroupedSettings[] getAudioGroupedSettings() { return SUPPORTED_AUDIO_GROUPED_SETTINGS; }

    /**
     * Returns _Read's result unchanged; length is passed as the data size. Timing wraps only the
     * native call.
     */
    public int readNextFrame(int[] buffer, int offset, int length)
    {
        int ret;

        synchronized (g_Mtx)
       {
           long t1 = System.currentTimeMillis();
           ret = _Read(m_DeviceIndx, this, buffer, length);
           long t2 = System.currentTimeMillis();

           long diff = (t2 - t1);
           cumDelay += diff;
           counter++;
           // For example, if the first 30 reads take 450 ms in total, the 30th call logs "Capture
           // Avg: 15".
           if (counter % 30 == 0)
          {
              log.debug("Capture Avg: " + cumDelay / counter + " curr=" + diff);
           }
       }

        return ret;
    }

    public int  start() { return 0; }
    public int  stop() { return 0; }
   
    /**
     * The statistics and the frame rate are reset or stored before the native call, so they change
     * even when _setFormat fails. Only a return of exactly 1 updates the scaled size.
     */
    public int setFormat(int width, int height, float frameRate)
   {
        Dimension size = new Dimension(width, height);
        VideoFormat format = getFormat(size, frameRate);
        if (format == null)
            return -1;

        cumDelay = 0;
        counter = 0;
        m_FrameRate = frameRate;

        int ret = 0;
        synchronized (g_Mtx) { ret = _setFormat(m_DeviceIndx, this, width, height, frameRate); }
        if( ret == 1 )
        {
            m_ScaledWidth = width;
            m_ScaledHeight = height;
        }
        return ret;
    }

    public int getInputWidth() { return m_InputWidth; }
    public int getInputHeight() { return m_InputHeight; }

    public int getScaledWidth() { return m_ScaledWidth; }
    public int getScaledHeight() { return m_ScaledHeight; }

    /**
     * Describes planar YUV 4:2:0, with the Y plane followed by quarter-size U and V planes. For
     * 320x240: area 76800, data length 115200, strides 320 and 160, and plane offsets 0, 76800 and
     * 96000.
     */
    public VideoFormat getFormat(Dimension size, float frameRate)
    {
        int area = size.width * size.height;
        return new YUVFormat(size, area * 3 / 2, Format.byteArray, frameRate, YUVFormat.YUV_420, size.width, size.width / 2, 0, area, area + area / 4);
    }

    // BrightnessAttr
    public boolean setBrightness(long val) { return false; }
    public long getBrightness(long flag) { return 0; }

    public boolean setContrast(long val) { return false; }
    public long getContrast(long flag) { return 0; }

    public boolean setBlackLevel(long val) { return false; }
    public long getBlackLevel(long flag) { return 0; }

    public boolean setHue(long hue) { return false; }
    public long getHue(long flag) { return 0; }

    /**
     * Hundredths of a frame per second; 29.97 fps reads as 2997. setFrameRate reverses this, so
     * 2997 becomes 29.97f. It passes width and height 0 to _setFormat, ignores the native result
     * and always returns true.
     */
    public long getFrameRate(long flag) { return Math.round(m_FrameRate * 100); }
    public boolean setFrameRate(long val) { m_FrameRate = (float)val/(float)100; synchronized (g_Mtx) { _setFormat(m_DeviceIndx, this, 0, 0, m_FrameRate); } return true; }

    /**
     * Native description of the device at the current index, fetched under the shared lock.
     */
    public String getDescription() { synchronized (g_Mtx) { return _getDescription(m_DeviceIndx); } }

    /**
     * Cropping is not supported; this always returns false.
     */
    public boolean crop(long left, long top, long right, long bottom)
    {
        synchronized (g_Mtx) { return false; }
    }

   /**
    * Synchronized on this object, separate from g_Mtx.
    */
   @Override
   public synchronized boolean isVideoPresent()
   {
      return m_VideoPresent;
   }

    /**
     * With one entry in INPUT_VIDEO_FORMATS, only 0 is accepted; mInputVideoFormat is inherited.
     */
    public boolean setInputVideoFormat(int inputVideoFormat)
    {
        if (inputVideoFormat < 0 || inputVideoFormat >= INPUT_VIDEO_FORMATS.length) {
            log.error("setInputVideoFormat - invalid value: " + inputVideoFormat);
            return false;
        }

        mInputVideoFormat = inputVideoFormat;
        return true;
    }

    /**
     * Each native method takes the index from _Open; _Read and _setFormat also receive this
     * instance.
     */
    private static native int _Init();
    private static native int _Open(String filename);
    private static native void _Close(int deviceIndx);
    private static native int _Read(int deviceIndx, Capture capture, int[] buffer, int dataSize);
    private static native int _setFormat(int deviceIndx, Capture capture, int width, int height, float frameRate);
    private static native String _getDescription(int deviceIndx);
}
