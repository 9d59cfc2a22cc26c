package com.briberia.streaming.mediaplayer.core.util;

import com.briberia.icontrol.streaming.encoder.VideoCapture;
import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingViewerModel;
import com.briberia.streaming.tools.media.capture.MTCaptureDevice;
import com.briberia.streaming.tools.media.capture.VisionRGB.Capture;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Format;
import javax.media.Manager;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;

import org.apache.log4j.Logger;

public class BasebandVideoStreamReader extends AbstractMediaStreamReader {

	private static final Logger log = Logger
			.getLogger(BasebandVideoStreamReader.class);

	// CaptureDevice types
	private static final int UNKNOWN = 0;
	private static final int VIDEO = 1;
	private static final int RGB = 2;

	public BasebandVideoStreamReader(StreamingViewerModel iModel) {
		super(iModel);
	}

	protected MTCaptureDevice m_CaptureDevice;

	protected int m_Type = UNKNOWN;

	/**
	 * setCaptureSize only has an effect when the model's Width and Height fail to parse, because
	 * doInit otherwise overwrites this field.
	 */
	private Dimension m_CaptureSize = new Dimension(640, 480);

	/**
	 * Passed to setFrameRate by createNewPlayer; the rate the device actually applies is not
	 * stored back here.
	 */
	private float m_FrameRate = 30f;

	public void setCaptureSize(Dimension iSize) {
		m_CaptureSize = iSize;
	}

	public MTCaptureDevice getCaptureDevice() {
		return m_CaptureDevice;
	}

	/**
	 * Before a player exists, or after doClose, this returns an empty array rather than the base
	 * class's null.
	 */
	public Object[] getControls() {
		if (m_Player != null) {
			return m_Player.getControls();
		}
		return new Object[0];
	}

	protected void doInit(String surl) {
		final String VIDEO_URL = "video://";
		final String RGB_URL = "rgb://";
		int channel = -1;

		// Parse the channel request
		try {
			if (surl.startsWith(VIDEO_URL)) {
				channel = Integer.parseInt(surl.substring(VIDEO_URL.length()));
				m_Type = VIDEO;
			} else if (surl.startsWith(RGB_URL)) {
				channel = Integer.parseInt(surl.substring(RGB_URL.length()));
				m_Type = RGB;
			}
		} catch (Exception e) {
			log.error("doInit - Could not parse the channel number for url="
					+ surl, e);
			return;
		}
		// A URL with any other prefix leaves channel at -1, so no device or player is created and
		// the listener is not called.
		if (channel == -1) {
			return;
		}
		try {
			// A missing or non-numeric Width or Height is only logged, and the earlier capture
			// size is kept.
			String width = m_ViewerModel.getProperty("Width");
			String height = m_ViewerModel.getProperty("Height");
			m_CaptureSize = new Dimension(Integer.parseInt(width), Integer
					.parseInt(height));
		} catch (Exception e) {
			log.error("doInit", e);
		}

		// Get or create the capture device and create the player
		try {
			switch (m_Type) {
			default:
			case UNKNOWN:
				break;
			case VIDEO: {
				log.debug("doInit - Create Encoder Capture device: " + channel);
				m_CaptureDevice = new VideoCapture(channel, "JavaSound");
			}
				break;
			case RGB: {
				log.debug("doInit - Create RGB Capture device: " + channel);
				m_CaptureDevice = Capture.getCaptureDevice(channel);
			}
				break;
			}

			log.info("doInit - Got capture device=" + m_CaptureDevice);

			// If m_CaptureDevice is still null here, createNewPlayer throws NullPointerException,
			// which the catch below logs before returning.
			String error = createNewPlayer(m_CaptureSize);

			if (error != null) {
				log.error("doInit - Failed to create player. error=" + error);
				return;
			}
		} catch (Exception e) {
			log.error("doInit", e);
			return;
		}

		// Start the player
		if (m_Player != null) {
			log.info("doInit - Start the player");

			m_Player.start();
			started = true;

			// JMF returns a null visual component for a player without video, and that null is
			// passed to the listener unchanged.
			if (m_Listener != null) {
				m_Listener.doProcessEventStreamStarted(m_Player
						.getVisualComponent());
			}
		}
	}

	/**
	 * The player is closed before the data sources it was built on. Both fields are then nulled,
	 * so getControls falls back to an empty array and a later doInit starts fresh.
	 */
	protected void doClose() {

		if (m_Player != null) {
			m_Player.close();
			m_Player = null;
		}

		if (m_CaptureDevice != null) {
			m_CaptureDevice.closeDataSources();
			m_CaptureDevice = null;
		}

	}

	// For playing back the capture source
	protected Player m_Player;

	/**
	 * Returns null on success or an error text on failure. Each failure that happens after the
	 * data source exists closes the device's data sources again. The method is synchronized
	 * together with setFrameRate.
	 */
	public synchronized String createNewPlayer(Dimension captureSize) {

		VideoFormat captureVF = getCaptureVideoFormat(captureSize);

		DataSource videoDataSource = m_CaptureDevice
				.createVideoDataSource(captureVF);
		if (videoDataSource == null) {
			return "Could not create Video DataSource " + captureSize;
		}

		// setFrameRate finds its format control through the device's video data source, so it has
		// to run after createVideoDataSource.
		setFrameRate(m_FrameRate);

		try {
			m_Player = Manager.createRealizedPlayer(videoDataSource);
		} catch (NoPlayerException npe) {
			m_CaptureDevice.closeDataSources();
			return "Couldn't create the video player";
		} catch (IOException ioe) {
			m_CaptureDevice.closeDataSources();
			return "IOException creating the video player";
		} catch (Exception e) {
			m_CaptureDevice.closeDataSources();
			return "General Exception creating the video player: "
					+ e.toString();
		}
		return null;
	}

	/**
	 * Scans the device's formats for those matching the reader type: YUV type value 2 for VIDEO,
	 * or 32 bits per pixel for RGB. A matching format with no size, or with exactly the wanted
	 * size, is taken at once. Otherwise the match with the smallest width difference wins.
	 * Example: wanted 640x480 with candidates 720x576 and then 352x288 gives differences of 80 and
	 * 288, so 720x576 is chosen.
	 */
	private VideoFormat getCaptureVideoFormat(Dimension size) {
		log.debug("getCaptureVideoFormat - " + size);

		VideoFormat vfFound = null;
		VideoFormat vfBestFit = null;
		int bestDiffW = 0;
		VideoFormat[] supportedCaptureVideoFormats = m_CaptureDevice
				.getSupportedCaptureVideoFormats();

		for (int i = 0; i < supportedCaptureVideoFormats.length; ++i) {
			VideoFormat vf = supportedCaptureVideoFormats[i];

			if ((m_Type == VIDEO && (vf instanceof YUVFormat)
					&& ((YUVFormat) vf).getYuvType() == 2 ||
			(m_Type == BasebandVideoStreamReader.RGB
					&& (vf instanceof RGBFormat) && ((RGBFormat) vf)
					.getBitsPerPixel() == 32))) {

				Dimension vfSize = vf.getSize();
				if (vfSize == null || vfSize.equals(size)) {
					vfFound = vf;
					break;
				}

				boolean newBestFit = true;
				int newDiffW = (int) Math.abs(vfSize.getWidth()
						- size.getWidth());
				// Only a strictly smaller difference replaces the current best, so among equal
				// differences the earliest format is kept.
				if (vfBestFit != null && newDiffW >= bestDiffW) {
					newBestFit = false;
				}
				if (newBestFit) {
					log.debug("getCaptureVideoFormat - Best fit=" + vf
							+ " diffW=" + newDiffW);
					bestDiffW = newDiffW;
					vfBestFit = vf;
				}
			}
		}

		if (vfFound == null) {
			vfFound = vfBestFit;
		}

		// For VIDEO, intersecting with a size-only format yields the chosen format's attributes
		// with the size filled in. If nothing matched, only the requested size is specified. For
		// RGB, the match or null is returned.
		if (m_Type == VIDEO) {
			Dimension videoSize = (vfFound != null) ? vfFound.getSize() : size;
			VideoFormat newVF = new VideoFormat(null, videoSize, Format.NOT_SPECIFIED, null, Format.NOT_SPECIFIED);

			return (vfFound != null) ? (VideoFormat)newVF.intersects(vfFound) : newVF;
		}

		return vfFound;
	}

	/**
	 * Rebuilds the device's current format with only the frame rate changed, then returns the rate
	 * the device reports afterwards, rounded. Example: asking for 30 when the device reports 29.97
	 * returns 30.0. If there is no format control or no current format, the requested rate is
	 * returned unchanged.
	 */
	public synchronized float setFrameRate(float newFrameRate) {
		FormatControl captureDeviceVFC = getCaptureDeviceVideoFormatControl();
		if (captureDeviceVFC == null) {
			return newFrameRate;
		}

		Format newFormat = null;

		VideoFormat vf = (VideoFormat) captureDeviceVFC.getFormat();
		if (vf == null) {
			return newFrameRate;
		}

		try {
			// If the current format's class does not fit m_Type, the cast throws
			// ClassCastException and the catch falls back to a plain VideoFormat with the new
			// rate.
			if (m_Type == VIDEO) {
				YUVFormat yuvvf = (YUVFormat) vf;
				newFormat = new YUVFormat(yuvvf.getSize(), yuvvf
						.getMaxDataLength(), yuvvf.getDataType(),
						newFrameRate, yuvvf.getYuvType(), yuvvf.getStrideY(),
						yuvvf.getStrideUV(), yuvvf.getOffsetY(), yuvvf
								.getOffsetU(), yuvvf.getOffsetV());
			} else if (m_Type == RGB) {
				RGBFormat rgbvf = (RGBFormat) vf;
				newFormat = new RGBFormat(rgbvf.getSize(), rgbvf
						.getMaxDataLength(), rgbvf.getDataType(),
						newFrameRate, rgbvf.getBitsPerPixel(), rgbvf
								.getRedMask(), rgbvf.getGreenMask(), rgbvf
								.getBlueMask());
			}
		} catch (Exception e) {
			newFormat = new VideoFormat(vf.getEncoding(), vf.getSize(), vf
					.getMaxDataLength(), vf.getDataType(), newFrameRate);
		}

		captureDeviceVFC.setFormat(newFormat);
		vf = (VideoFormat) captureDeviceVFC.getFormat();

		if (vf == null)
			return newFrameRate;

		return (float) Math.round(vf.getFrameRate());
	}

	/**
	 * Returns the first format control whose current format is a VideoFormat. It returns null when
	 * there is no data source, when the data source is not a CaptureDevice, or when it has no
	 * controls.
	 */
	private FormatControl getCaptureDeviceVideoFormatControl() {
		DataSource dataSource = m_CaptureDevice.getVideoDataSource();
		if (dataSource == null) {
			return null;
		}

		if (!(dataSource instanceof CaptureDevice)) {
			return null;
		}

		FormatControl[] fcs = ((CaptureDevice) dataSource)
				.getFormatControls();
		if (fcs == null) {
			return null;
		}

		for (int i = 0; i < fcs.length; ++i) {
			if (fcs[i].getFormat() instanceof VideoFormat) {
				return fcs[i];
			}
		}

		return null;
	}
}
