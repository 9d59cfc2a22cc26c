/*
 * Viewer model of media type "StaticUMD" with no stream. Every lifecycle hook is empty, it reports
 * null controls, and its registry UI is initialized with a null component.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;

import java.awt.Component;

public class StaticUMDViewerModel extends ViewerModel {

	public static final String MEDIA_TYPE = "StaticUMD";

	public String getMediaType() {
		return MEDIA_TYPE;
	}

	/**
	 * The UI is the only part of this model with behavior, because it is the one piece created
	 * from the registry.
	 */
	protected ViewerUI initViewerUI() {
		ViewerUI viewerUI = MMPRegistry.createViewerUI(MEDIA_TYPE);
		viewerUI.initialize(this, (Component) null);
		return viewerUI;
	}

	protected void doInit() {
	}

	protected void doDispose() {
	}

	protected void doClose() {
	}

	protected void doStart() {
	}

	public Object[] getControls() {
		return null;
	}
}
