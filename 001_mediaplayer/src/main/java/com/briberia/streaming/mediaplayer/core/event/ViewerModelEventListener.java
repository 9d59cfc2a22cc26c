/*
 * Single-method callback that receives viewer-model events of any subtype.
 */
package com.briberia.streaming.mediaplayer.core.event;

public interface ViewerModelEventListener {
	public void viewerModelEventUpdate(ViewerModelEvent event);
}
