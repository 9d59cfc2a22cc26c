/*
 * Builds a ViewerUI or a ViewerUIContainer for a named viewer.
 */
package com.briberia.streaming.mediaplayer.core;

public interface ViewerUIFactory {

    public ViewerUI createViewerUI(String viewerName);

    public ViewerUIContainer createViewerUIContainer(String viewerName);
}
