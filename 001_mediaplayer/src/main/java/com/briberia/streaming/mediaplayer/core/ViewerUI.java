package com.briberia.streaming.mediaplayer.core;

import java.awt.Component;

import javax.media.renderer.VideoRenderer;

/**
 * Defines the visual components for a viewer
 */
public interface ViewerUI {

    /**
     * The UI is attached to its model either through a JMF VideoRenderer or through an AWT
     * Component.
     */
    public void initialize(ViewerModel parent, VideoRenderer videoRenderer);

    public void initialize(ViewerModel parent, Component component);

    /**
     * ViewerModel.dispose calls this and only logs exceptions.
     */
    public void dispose();

    /**
     * Retrieve the ViewerModel that owns this ViewerUI.
     *
     * @return The viewer model (null if disposed).
     */
    public ViewerModel getViewerModelParent();
}
