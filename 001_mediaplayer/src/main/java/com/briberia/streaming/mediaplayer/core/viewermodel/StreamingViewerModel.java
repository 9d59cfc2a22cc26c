/*
 * Base for viewer models that play a stream. doInit reads the SourceURL property and gets a reader
 * from StreamReaderFactory, then registers this model as the reader's events listener. doStart
 * passes the URL to the reader's init, while doClose and doDispose close the reader, with dispose
 * also dropping it. The reader's callbacks become viewer-model events, and the reported controls
 * merge the reader's JMF processor controls (or the renderer's) with subclass extras. Subclass
 * constructors set useThisRenderer, which initViewerUI hands to the UI.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

import com.briberia.icontrol.tools.ConsoleChannel;
import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;
import com.briberia.streaming.mediaplayer.core.event.StreamFailedEvent;
import com.briberia.streaming.mediaplayer.core.event.StreamMappedEvent;
import com.briberia.streaming.mediaplayer.core.event.StreamStartedEvent;
import com.briberia.streaming.mediaplayer.core.event.StreamStoppedEvent;
import com.briberia.streaming.mediaplayer.core.util.AbstractMediaStreamReader;
import com.briberia.streaming.mediaplayer.core.util.StreamReaderFactory;
import com.briberia.streaming.tools.rtsp.TrackSelector;

import java.awt.Component;

import javax.media.Controls;
import javax.media.Processor;
import javax.media.Renderer;
import javax.media.renderer.VideoRenderer;

import org.apache.log4j.Logger;

public abstract class StreamingViewerModel extends ViewerModel implements AbstractMediaStreamReader.EventsListener {

	private static final Logger logger = Logger.getLogger(StreamingViewerModel.class);
	private ConsoleChannel log	= new ConsoleChannel(logger);
	
	/**
	 * Guard against re-entry: while the reader is closing, a doClose reached again returns at once
	 * instead of closing a second time.
	 */
	private boolean braceForClose = false;
	
	/**
	 * Null until doInit, again after doDispose, and also when the URL scheme matches no reader.
	 */
	protected AbstractMediaStreamReader myAbstractMediaStreamReader;
	/**
	 * Filled by subclass constructors from MMPRegistry; it stays null when no renderer was made,
	 * and the UI then gets null.
	 */
	protected VideoRenderer useThisRenderer = null;
	
	/**
	 * Empty, so console events from listeners this model subscribes to in addConsoleListener are
	 * ignored.
	 */
	public void onConsoleEvent(int EventType, Object in_obj, Throwable in_trw) {
	}
	
	/**
	 * The listener is also subscribed back to this model. The reader receives only listeners added
	 * after doInit has created it.
	 */
	public void addConsoleListener(ConsoleChannel.ConsoleChannelListener in_listener) {
		log.addConsoleListener(in_listener);
		super.addConsoleListener(in_listener);
		in_listener.addConsoleListener(this);
		
		if ( myAbstractMediaStreamReader != null )
			myAbstractMediaStreamReader.addConsoleListener(in_listener);
	}

	/**
	 * SourceURL must be set before init, because the factory reads its prefix.
	 */
	protected void doInit() {
		String url = getProperty("SourceURL");
		myAbstractMediaStreamReader = StreamReaderFactory.createStreamReader(url, this);
		if(null != myAbstractMediaStreamReader)
			myAbstractMediaStreamReader.setEventsListener(this);
	}

	/**
	 * Uses getMediaType, so each subclass gets the registry UI for its own media type.
	 */
	protected ViewerUI initViewerUI() {
		ViewerUI viewerUI = MMPRegistry.createViewerUI(getMediaType());
		viewerUI.initialize(this, useThisRenderer);
		return viewerUI;
	}

	/**
	 * Defaults to null; each concrete streaming model returns the selector for its own track.
	 */
	public TrackSelector getTrackSelector() {
		return null;
	}
	
	public Renderer getRenderer() {
		return useThisRenderer;
	}

	/**
	 * The reader is initialized only when both a URL and a reader exist. Any exception is logged
	 * and not rethrown, so a failed start still returns normally.
	 */
	protected void doStart() {
		String url = getProperty("SourceURL");
		if(url!=null && myAbstractMediaStreamReader!=null){
			try {
				myAbstractMediaStreamReader.init(url);
			} catch (Exception e) {
				log.error("Trying to init stream reader",e);
			}
		}
	}

	/**
	 * The finally block clears the flag even if close throws, so a later doClose can still run.
	 */
	protected void doClose() {
		if (!braceForClose && myAbstractMediaStreamReader != null) {
			try {
				braceForClose = true;
				myAbstractMediaStreamReader.close();
			} finally {
				braceForClose = false;
			}
		}
	}

	/**
	 * Closes without the re-entry guard and then nulls the reader, so later doClose calls do
	 * nothing and getBasicControls returns null.
	 */
	protected void doDispose() {
		if (myAbstractMediaStreamReader != null) {
			myAbstractMediaStreamReader.close();
			myAbstractMediaStreamReader = null;
		}
	}

	/**
	 * Basic controls come first and subclass controls follow. For example, basic [a, b] and
	 * subclass [c] give [a, b, c]. If either side is null or empty, the other array is returned as
	 * is, which may be null.
	 */
	public final Object[] getControls() {
		Object[] basicCtrls = getBasicControls();
		Object[] subclCtrls = getSubclassControls();
		
		if (subclCtrls == null  ||  subclCtrls.length == 0)
			return basicCtrls;

		if (basicCtrls == null  ||  basicCtrls.length <= 0)
			return subclCtrls;
		
		Object[] newArray = new Object[basicCtrls.length+subclCtrls.length];
		System.arraycopy(basicCtrls, 0, newArray, 0, basicCtrls.length);
		System.arraycopy(subclCtrls, 0, newArray, basicCtrls.length, subclCtrls.length);
		return newArray;
	}
	
	public Controls[] getMediaControls() {
		if(null != myAbstractMediaStreamReader)
			return myAbstractMediaStreamReader.getMediaControls();
		
		return null;
	}

	/**
	 * With no reader the result is null and the renderer is not consulted. With a reader but null
	 * processors, the renderer's controls are used. An empty processor array gives null, and
	 * several processors log a warning and only the first is used.
	 */
	private Object[] getBasicControls() {
		if (myAbstractMediaStreamReader != null) {
			Processor[] processors = myAbstractMediaStreamReader.getMediaPlayers();
			if (processors == null) {
				if (useThisRenderer == null)
					return null;
				else
					return useThisRenderer.getControls();
			} else {
				if (processors.length > 1)
					log.warn("[getControls] myAbstractMediaStreamReader has more than one JMF Processors? There should only be one in most cases.");
				if (processors.length > 0)
					return processors[0].getControls();
			}
		}
		return null;
	}
	
	/**
	 * The default extras are the reader's own controls; the scope models override this to return
	 * their ViewerControl instead.
	 */
	protected Object[] getSubclassControls() {
		Object[] controls = null;
		if(null != myAbstractMediaStreamReader)
			controls = myAbstractMediaStreamReader.getControls();
		return controls;
	}

	/**
	 * Each of these final callbacks from the reader wraps its arguments in an event and fires it
	 * to this model's listeners; subclasses cannot override them.
	 */
	public final void doProcessEventStreamStarted(Component newVisualComponent) {
		fireViewerModelEvent(
				new StreamStartedEvent(this, newVisualComponent)
		);
	}

	public final void doProcessEventStreamFailed(String message) {
		fireViewerModelEvent(
				new StreamFailedEvent(this, message)
		);
	}

	public final void doProcessEventStreamStopped() {
		fireViewerModelEvent(
				new StreamStoppedEvent(this)
		);
	}
	
	public final void doProcessEventStreamMapped() {
		fireViewerModelEvent(
				new StreamMappedEvent(this)
		);
	}
	
}
