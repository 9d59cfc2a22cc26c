/*
 * Opens an RTSP stream carrying line-21 data and renders it into the given VBI display component.
 * Stream start, stop and failure become the base class's device-opened and device-closed events.
 * The constructor connects reader to renderer and renderer to component, initialize builds the URL
 * and opens the stream on a pool thread, and dispose closes the reader and clears the listeners.
 */
package com.briberia.streaming.mediaplayer.plaf.rtp;

import com.briberia.common.util.ThreadPool;
import com.briberia.streaming.mediaplayer.core.control.VBIPushDataSourceRAABase;
import com.briberia.streaming.mediaplayer.core.util.RtspMediaStreamReader;
import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi.VBIDisplayUI;
import com.briberia.streaming.tools.media.renderer.Line21Renderer;
import com.briberia.streaming.tools.rtsp.GenericApplTrackSelector;

import java.awt.Component;
import java.io.IOException;

import org.apache.log4j.Logger;

public class VBIPushDataSourceRTPRAA extends VBIPushDataSourceRAABase {

	private static final Logger log = Logger.getLogger(VBIPushDataSourceRTPRAA.class);

	String m_URL;

	private Line21StreamReader m_Line21StreamReader;

	private Line21Renderer m_Line21Renderer = null;

	public VBIPushDataSourceRTPRAA(VBIDisplayUI aVBIDisplayUI) {
		m_Line21Renderer = new Line21Renderer();
		m_Line21StreamReader = new Line21StreamReader();
		m_Line21StreamReader.setRenderer(m_Line21Renderer);
		m_Line21Renderer.setComponent(aVBIDisplayUI);
	}

	public void initialize(final String ipAddr, final String deviceId) throws IOException {
		log.debug(new StringBuffer().append("[initialize] IP:").append(ipAddr).append(", DeviceID:").append(deviceId).toString());

		// Build MRL
		m_URL = new StringBuffer().append("rtsp://").append(ipAddr).append(deviceId).toString();

		// The connection runs as a ThreadPool task named by deviceId, so initialize returns before
		// the stream is open; failures there are only logged and never reach the caller.
		ThreadPool.start(new Runnable() {
			public void run() {
				try {
					// The selector is set before init so that it is in place when the stream is
					// opened.
					m_Line21StreamReader.setTrackSelector(new GenericApplTrackSelector("appli-subtype:x-line21"));
					m_Line21StreamReader.init(m_URL);
				}
				catch (Exception e) {
					log.warn("run - Exception during VBI connection or device opening", e);
				}
			}
		}, deviceId);
	}

	/**
	 * Closes the reader before dropping the references; clearing the inherited listeners stops
	 * further events from reaching them.
	 */
	public void dispose() {
		m_Line21StreamReader.close();
		m_Line21Renderer = null;
		m_Line21StreamReader = null;
		listeners.clear();
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// INNER CLASS
	// ----------------------------------------------------------------------------------------------------------------------------

	class Line21StreamReader extends RtspMediaStreamReader {

		public Line21StreamReader() {
			super(null);
		}

		/**
		 * A failure and a normal stop both end in deviceClosed; the failure message is dropped.
		 */
		protected void doProcessEventStreamFailed(String message) {
			fireEvent_deviceClosed();
		}

		protected void doProcessEventStreamStarted(Component visualComponent) {
			fireEvent_deviceOpened();
		}

		protected void doProcessEventStreamStopped() {
			fireEvent_deviceClosed();
		}
	}
}
