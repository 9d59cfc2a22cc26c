/*
 * Viewer model of media type "Border" with no stream behind it. Its lifecycle hooks do nothing, it
 * reports no controls, and its UI comes from the registry under MEDIA_TYPE, initialized with a
 * null component.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;

import java.awt.Component;

public class BorderViewerModel extends ViewerModel {

	public static final String MEDIA_TYPE = "Border";
	
	public String getMediaType() {
		return MEDIA_TYPE;
	}

	protected void doInit() {
	}

	protected void doDispose() {
	}

	protected void doStart() {
	}

	protected void doClose() {
	}

	/**
	 * Null rather than an empty array signals that there are no controls.
	 */
	public Object[] getControls() {
		return null;
	}

	protected ViewerUI initViewerUI() {
		ViewerUI viewerUI = MMPRegistry.createViewerUI(MEDIA_TYPE);
		viewerUI.initialize(this, (Component) null);
		return viewerUI;
	}
}
