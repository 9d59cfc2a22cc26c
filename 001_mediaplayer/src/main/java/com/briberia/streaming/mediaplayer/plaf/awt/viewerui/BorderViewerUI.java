package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;

import java.awt.Component;

import javax.media.renderer.VideoRenderer;
import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * A ViewerUI that only keeps the viewer model. The renderer and component arguments are ignored.
 */
public class BorderViewerUI implements ViewerUI {
	
	private ViewerModel viewerModel;
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.core.ViewerUI#initialize(
	 * com.briberia.streaming.mediaplayer.core.ViewerModel, javax.media.renderer.VideoRenderer)
	 */
	public void initialize(ViewerModel viewerModel, VideoRenderer videoRenderer) {
		this.viewerModel = viewerModel;
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.core.ViewerUI#initialize(
	 * com.briberia.streaming.mediaplayer.core.ViewerModel, java.awt.Component)
	 */
	public void initialize(ViewerModel viewerModel, Component visual) {
		this.viewerModel = viewerModel;
	}
	
	/**
	 * Dispose
	 */
	public void dispose() {}
	
	/**
	 * To get the ViewerModel
	 * 
	 * @return the viewer model this UI was initialized with
	 */
	public ViewerModel getViewerModelParent() {
		return this.viewerModel;
	}
	
	/**
	 * Creates the border from the "BorderValue" property,
	 * given as left;right;top;bottom
	 *  
	 * @return an empty border with those insets
	 */
	public Border getBorder() {
		// BorderValue is left;right;top;bottom, but createEmptyBorder takes top, left, bottom,
		// right. So "1;2;3;4" gives top 3, left 1, bottom 4 and right 2. A missing property, or
		// fewer than four fields, throws.
		String[] value = getViewerModelParent().getProperty("BorderValue").split(";");
		return BorderFactory.createEmptyBorder(
				Integer.parseInt(value[2]), 
				Integer.parseInt(value[0]), 
				Integer.parseInt(value[3]), 
				Integer.parseInt(value[1]));
	}
}
