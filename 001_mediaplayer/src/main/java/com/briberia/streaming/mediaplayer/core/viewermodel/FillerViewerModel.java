/*
 * Viewer model of media type "Filler" with no stream. Its lifecycle hooks are empty, it has no
 * controls, and its registry UI gets a null component. It reports itself as an unknown viewer
 * model.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;

import java.awt.Component;

public class FillerViewerModel extends ViewerModel {

	public static final String MEDIA_TYPE = "Filler";

	public String getMediaType() {
		return MEDIA_TYPE;
	}

	protected ViewerUI initViewerUI() {
		ViewerUI viewerUI = MMPRegistry.createViewerUI(MEDIA_TYPE);
		viewerUI.initialize(this, (Component) null);
		return viewerUI;
	}

	protected void doInit() {
	}

	protected void doDispose() {
	}

	/**
	 * Answers true, as UnknownViewerModel does, so any check on isUnknownViewerModel treats a
	 * filler exactly like an unknown viewer.
	 */
	public boolean isUnknownViewerModel() {
		return true;
	}

	protected void doClose() {
	}

	protected void doStart() {
	}

	public Object[] getControls() {
		return null;
	}


}
