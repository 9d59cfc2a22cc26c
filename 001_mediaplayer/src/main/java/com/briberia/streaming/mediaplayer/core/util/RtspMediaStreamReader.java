/*
 * Extends the RTP reader so that streams are opened through an RTSP session. setSource creates and
 * initializes the session, reads its SDP file and track list, and opens one RTPManager per track
 * on a local port reported back to the session. It then starts the session and points each manager
 * at the server port for its track. closeSession closes the RTP side first and then removes the
 * RTSP session, while an RTSP stopped event ends the streams.
 */
package com.briberia.streaming.mediaplayer.core.util;

import com.briberia.icontrol.tools.ConsoleChannel;
import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingViewerModel;
import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.SdpFile;
import com.briberia.streaming.tools.rtsp.RTSPEvent;
import com.briberia.streaming.tools.rtsp.RTSPEventListener;
import com.briberia.streaming.tools.rtsp.RTSPEventStopped;
import com.briberia.streaming.tools.rtsp.RTSPManager;
import com.briberia.streaming.tools.rtsp.RTSPUriValidate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

import javax.media.rtp.InvalidSessionAddressException;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;

import org.apache.log4j.Logger;

public class RtspMediaStreamReader extends RtpMediaStreamReader implements
		RTSPEventListener, ReceiveStreamListener {

	private static final Logger logger = Logger
			.getLogger(RtspMediaStreamReader.class);

	/**
	 * This class has its own console channel, separate from the parent's. addConsoleListener
	 * attaches a listener to both channels so it gets messages from either class.
	 */
	private ConsoleChannel log = new ConsoleChannel(logger);

	public void onConsoleEvent(int EventType, Object in_obj, Throwable in_trw) {
		super.onConsoleEvent(EventType, in_obj, in_trw);
	}

	public void addConsoleListener(ConsoleChannel.ConsoleChannelListener in_listener) {
		// we ducktape the log system of this class to the parent log system.
		log.addConsoleListener(in_listener);
		super.addConsoleListener(in_listener);
	}

	public RtspMediaStreamReader(StreamingViewerModel iModel) {
		super(iModel);
	}

	/**
	 * A URL that checkRTSPUri rejects with NoTargetException is only logged at debug level, and
	 * the parent's doInit is skipped.
	 */
	protected void doInit(String surl) {
		try {
			RTSPUriValidate.checkRTSPUri(surl);
			super.doInit(surl);
		} catch (RTSPUriValidate.NoTargetException e) {
			log.debug(e);
		}
	}

	/**
	 * -1 means no RTSP session is open. closeSession and the failure path in setSource reset the
	 * field to this value.
	 */
	private int rtspSession = -1;

	protected void closeSession() {
		super.closeSession();

		if (rtspSession != -1) {
			try {
				RTSPManager.getInstance().removeSession(rtspSession);
				log.info("closeSession - removed session: " + rtspSession);
				rtspSession = -1;
			} catch (IOException ioe) {
				log.error("closeSession - Exception during close", ioe);
			}
		}
	}

	protected boolean setSource(String iSrc) throws IOException,
			InvalidSessionAddressException {
		if (iSrc.length() <= 7) {
			return false;
		}

		currURL = iSrc;

		rtspSession = -1;

		RTSPManager manager = RTSPManager.getInstance();
		rtspSession = manager.createRTSPSession(currURL,
				currTrackSelector, log.getForwardedListener());
		manager.addRtspEventListener(this, rtspSession);
		manager.initSession(rtspSession);

		// A failed session is removed straight away and the field is reset, so closeSession will
		// not try to remove it again.
		if (manager.hasFailed(rtspSession)) {
			manager.removeSession(rtspSession);
			rtspSession = -1;
			return false;
		}

		SdpFile sdpFile = manager.getSdpFile(rtspSession);
		if (sdpFile == null) {
			log.error("SdpFile is null for " + currURL);
			return false;
		}

		allInfo = manager.getTrackInfos(rtspSession);
		if (allInfo == null) {
			log.debug("setSource - Unable to start, aborting");
			started = false;
			throw new IOException("Unable to establish connection (" + currURL
					+ ')');
		}

		rtpManagers = new RTPManager[allInfo.length];

		// Each track gets its own RTPManager. The local port chosen by initializeUnicast is given
		// to the RTSP session for that track before startSession runs.
		for (int i = 0; i < allInfo.length; i++) {
			rtpManagers[i] = RTPManager.newInstance();
			MTRtpHelper.registerCustomPayloads(rtpManagers[i]);
			rtpManagers[i].addReceiveStreamListener(this);

			// Init each listener
			int localPort = initializeUnicast(i, sdpFile);
			manager.setListenningPort(rtspSession, i, localPort);
		}

		// Start the session
		manager.startSession(rtspSession);

		InetAddress destInetAddress = null;
		try {
			// We gather the host name from the currURL:
			// (rtsp -> http)
			String httpUrl = "http" + currURL.substring(4);
			URL url = new URL(httpUrl);
			destInetAddress = InetAddress.getByName(url.getHost());
		} catch (Exception e) {
		}

		for (int i = 0; i < allInfo.length; i++) {
			int serverPort = allInfo[i].getServerPort();
			SessionAddress destSessionAddress = new SessionAddress(destInetAddress, serverPort);
			rtpManagers[i].addTarget(destSessionAddress);
		}

		return true;
	}

	/**
	 * Only a stopped event is acted on, and it ends the streams through the parent's
	 * processEndOfStreams.
	 */
	public void rtspUpdate(RTSPEvent event) {
		log.info("rtspUpdate - " + event);
		if (event instanceof RTSPEventStopped) {
			processEndOfStreams();
		}
	}
}
