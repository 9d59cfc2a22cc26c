/*
 * Viewer model that keeps another viewer type's name under the "OrigViewerType" property while
 * reporting its own media type as "<unknown>". Its lifecycle hooks do nothing, it has no controls,
 * its registry UI gets a null component, and it reports itself as unknown.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;

import java.awt.Component;

public class UnknownViewerModel extends ViewerModel {

	public static final String MEDIA_TYPE = "<unknown>";

	/**
	 * Leaves OrigViewerType unset; only subclasses can call this constructor.
	 */
	protected UnknownViewerModel() {
		// do nothing
	}

	/**
	 * The given type name is stored as a property, so it stays with the model even though
	 * getMediaType never returns it.
	 */
	public UnknownViewerModel(String original_viewer_type) {
		setProperty("OrigViewerType", original_viewer_type);
	}

	public String getMediaType() {
		return MEDIA_TYPE;
	}

	protected ViewerUI initViewerUI() {
		ViewerUI viewerUI = 
			MMPRegistry.createViewerUI(MEDIA_TYPE);
		viewerUI.initialize(this, (Component) null);
		return viewerUI;
	}

	protected void doInit() {
	}

	protected void doDispose() {
	}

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
