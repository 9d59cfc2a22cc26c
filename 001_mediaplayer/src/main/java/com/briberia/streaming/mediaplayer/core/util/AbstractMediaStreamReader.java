package com.briberia.streaming.mediaplayer.core.util;

import com.briberia.icontrol.tools.ConsoleChannel;
import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingViewerModel;

import java.awt.Component;

import javax.media.Controls;
import javax.media.Processor;
import javax.media.Renderer;

import org.apache.log4j.Logger;

/**
 * Base class for stream readers. init and close are final and gate on syncTransition, so no init
 * or close starts while another is still running.
 */
public abstract class AbstractMediaStreamReader implements ConsoleChannel.ConsoleChannelListener {

	public interface EventsListener {
		void doProcessEventStreamStarted(Component visualComponent);

		void doProcessEventStreamStopped();

		void doProcessEventStreamFailed(String errorMessage);

		void doProcessEventStreamMapped();
	}

	private static final Logger logger = Logger
			.getLogger(AbstractMediaStreamReader.class);

	private ConsoleChannel log = new ConsoleChannel(logger);

	public void onConsoleEvent(int EventType, Object in_obj, Throwable in_trw) {
	}

	public void addConsoleListener(ConsoleChannel.ConsoleChannelListener in_listener) {
		log.addConsoleListener(in_listener);
	}

	protected Renderer useThisRenderer = null;

	protected volatile boolean started = false;

	protected volatile boolean initInProgress = false;

	protected Processor[] mediaPlayers = null;

	protected StreamingViewerModel m_ViewerModel;

	public AbstractMediaStreamReader(StreamingViewerModel iModel) {
		m_ViewerModel = iModel;
	}

	public void setRenderer(Renderer iRenderer) {
		useThisRenderer = iRenderer;
	}

	protected EventsListener m_Listener;

	public void setEventsListener(EventsListener iListener) {
		m_Listener = iListener;
	}

	/**
	 * Gets the list of embedded media players, must be called after init...
	 * 
	 * @return an array of processor instance, null if none has been set
	 */
	public Processor[] getMediaPlayers() {
		return mediaPlayers;
	}

	/**
	 * Gets the list of base controls
	 * 
	 * @return always null in this base class
	 */
	public Object[] getControls() {
		return null;
	}

	/**
	 * Initializes the reader with the given media URL. Exceptions thrown by
	 * doInit are logged.
	 */
	public final void init(String iUrl) {
		log.info("init - " + iUrl);
		if (iUrl == null) {
			throw new IllegalArgumentException("Input URL can't be null");
		}
		synchronized (syncTransition) {
			// Refuses to init while another init or close is still between its two locked
			// sections.
			if (syncTransition[0]) {
				throw new IllegalStateException(
						"Not a good time to do init now since the StreamReader is either starting or closing");
			}
			syncTransition[0] = true;
			// started is set before doInit so that a close arriving meanwhile can clear it.
			started = true;
			initInProgress = true;
		}
		try {
			doInit(iUrl);
		} catch (Exception e) {
			log.error("init - Exception during doInit", e);
		}
		synchronized (syncTransition) {
			log.info("init - Done");
			initInProgress = false;
			synchronized (syncStartPlayers) {
				// While players are still starting, the flag stays set, so init and close keep
				// being refused.
				if (syncStartPlayers[0] == 0) {
					syncTransition[0] = false;
				}
			}
		}
	}

	/**
	 * Called by init to do the actual initialization for the given URL.
	 */
	abstract protected void doInit(String iUrl);

	/**
	 * Called by close to release the streaming resources.
	 */
	abstract protected void doClose();

	/**
	 * Stop all players and close all connections.
	 */
	public final void close() {
		synchronized (syncTransition) {
			started = false;
			// When busy, close only clears started and does not run doClose.
			if (syncTransition[0]) {
				// Means we are initiating the stream, can't do anything now...
				log.info("close - I'm busy now, but will abort streaming shortly", new Throwable());
				return;
			}
			syncTransition[0] = true;
		}
		try {
			doClose();
		} catch (Exception e) {
			log.error("close - Exception during doClose", e);
		}
		// This is reached even when doClose threw, because that exception is caught above.
		synchronized (syncTransition) {
			syncTransition[0] = false;
		}
	}

	public Controls[] getMediaControls() {
		return null;
	}

	protected int[] syncStartPlayers = new int[1];

	/**
	 * Used as both lock and flag: element 0 is true while an init or close is in progress.
	 */
	protected final boolean[] syncTransition = new boolean[1];

}
