/*
 * Describes one video capture device to the MTCaptureDevice framework: a fixed format, frame rate,
 * pixel ratio and encoding settings, image sizes taken from the device's supported formats, and
 * picture levels passed to the VideoControl of the connected DataSource. The constructor looks up
 * the device for the channel, and the device counts as open only when one was found. Caption
 * support and video presence both depend on a DataSource having been connected.
 */
package com.briberia.icontrol.streaming.encoder;

import com.briberia.icontrol.streaming.media.AudioGroupedSettings;
import com.briberia.icontrol.streaming.media.VideoGroupedSettings;
import com.briberia.icontrol.streaming.media.codec.video.mpeg4.Mpeg4Settings;
import com.briberia.streaming.tools.MTRawDataProducer;
import com.briberia.streaming.tools.media.capture.MTCaptureDevice;
import com.briberia.streaming.tools.media.controls.VideoControl;

import java.awt.Dimension;
import java.util.Vector;

import javax.media.CaptureDeviceManager;
import javax.media.format.VideoFormat;

import org.apache.log4j.Logger;

/**
 * Video capture through a JMF capture device of protocol video, v4l, v4l2 or vfw: channel N is
 * the N-th such device offering video. The levels reach the device through the VideoControl of
 * its connected DataSource; without one they are refused.
 */
public class VideoCapture extends MTCaptureDevice
{
	private static final Logger	log	= Logger.getLogger(VideoCapture.class);

	public VideoCapture(int channel, String audioDeviceName)
	{
		mInputChannel = channel;
		videoDevice = getVideoCaptureCard("video", channel);
		setAudioDevice(audioDeviceName);
		isCaptureDeviceOpen = (videoDevice != null);
		log.info("VideoCapture - channel " + channel + " device " + videoDevice);
	}

	protected void nativeClose()
	{
		isCaptureDeviceOpen = false;
	}

	public String getType()
	{
		return "video";
	}

	public String[] getInputVideoFormats()
	{
		return new String[] { "YUV420" };
	}

	public float[] getMaxFrameRates()
	{
		return new float[] { 30.0f };
	}

	/**
	 * The input carries captions when its connected DataSource hands out their line-21 byte pairs
	 * (an MTRawDataProducer control, which VBIService reads).
	 */
	public boolean[] getInputVideoHasCC()
	{
		// One entry, matching the single YUV420 input format. VBIService indexes this array by
		// getInputVideoFormat, so index 0 is the only one that can report captions.
		return new boolean[] { videoDataSource != null && videoDataSource.getControl(MTRawDataProducer.class.getName()) != null };
	}

	public String[] getInputPixelRatios()
	{
		return new String[] { "SQUARE" };
	}

	public Dimension[] getInputPixelRatioFullCaptureImageSizes()
	{
		VideoFormat[] formats = getSupportedCaptureVideoFormats();
		Vector sizes = new Vector();
		for (int i = 0; i < formats.length; i++)
		{
			// Sizes keep their first-seen order. Dimension compares width and height by value, so
			// two 640x480 formats add one entry, and formats without a size are skipped. No
			// supported formats give an empty array.
			if (formats[i].getSize() != null && !sizes.contains(formats[i].getSize()))
				sizes.addElement(formats[i].getSize());
		}
		return (Dimension[]) sizes.toArray(new Dimension[sizes.size()]);
	}

	public int getNumCaptureInputs()
	{
		int count = 0;
		// A VideoFormat with a null encoding matches any video format, so this lists every capture
		// device offering video. Only those whose locator protocol is one of the four below are
		// counted.
		Vector devices = CaptureDeviceManager.getDeviceList(new VideoFormat(null));
		for (int i = 0; i < devices.size(); i++)
		{
			String protocol = ((javax.media.CaptureDeviceInfo) devices.elementAt(i)).getLocator().getProtocol();
			if (protocol.equals("video") || protocol.equals("v4l") || protocol.equals("v4l2") || protocol.equals("vfw"))
				count++;
		}
		return count;
	}

	public VideoGroupedSettings[] getVideoGroupedSettings()
	{
		return Mpeg4Settings.VIDEO;
	}

	public AudioGroupedSettings[] getAudioGroupedSettings()
	{
		// One fixed setting: MPEG audio over RTP at 44100 Hz, 16 bits and 2 channels, 128.304
		// kbit/s, with frames of 1200 bytes.
		return new AudioGroupedSettings[] { new AudioGroupedSettings("mpegaudio/rtp", 44100, 16, 2, 128.304f, 1200) };
	}

	/**
	 * The VideoControl of the connected video DataSource, or null.
	 */
	private VideoControl getVideoControl()
	{
		if (videoDataSource == null)
			return null;
		return (VideoControl) videoDataSource.getControl(VideoControl.class.getName());
	}

	public boolean setBrightness(long val)
	{
		VideoControl vc = getVideoControl();
		// False when no VideoControl is reachable; otherwise the control's own answer. The level
		// getters answer 0 in that case, the same value as a real level of 0.
		return vc != null && vc.setBrightness(val);
	}

	public long getBrightness(long flag)
	{
		VideoControl vc = getVideoControl();
		return (vc != null) ? vc.getBrightness(flag) : 0L;
	}

	public boolean setContrast(long val)
	{
		VideoControl vc = getVideoControl();
		return vc != null && vc.setContrast(val);
	}

	public long getContrast(long flag)
	{
		VideoControl vc = getVideoControl();
		return (vc != null) ? vc.getContrast(flag) : 0L;
	}

	public boolean setBlackLevel(long val)
	{
		VideoControl vc = getVideoControl();
		return vc != null && vc.setBlackLevel(val);
	}

	public long getBlackLevel(long flag)
	{
		VideoControl vc = getVideoControl();
		return (vc != null) ? vc.getBlackLevel(flag) : 0L;
	}

	// VideoControl offers no hue.
	public boolean setHue(long val)
	{
		return false;
	}

	public long getHue(long flag)
	{
		return 0L;
	}

	public boolean isVideoPresent()
	{
		return videoDataSource != null;
	}
}
