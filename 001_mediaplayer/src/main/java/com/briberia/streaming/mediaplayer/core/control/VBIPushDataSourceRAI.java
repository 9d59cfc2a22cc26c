package com.briberia.streaming.mediaplayer.core.control;

import com.briberia.streaming.mediaplayer.core.ViewerControl;

import java.io.IOException;

/**
 * A control that pushes VBI data to VBIPushDataSourceRAUL listeners. VBIPushDataSourceRAABase
 * supplies the listener list and event dispatch.
 */
public interface VBIPushDataSourceRAI extends ViewerControl {

    /**
     * Initialize the control
     * @param sourceUrl
     * @param parameters
     */
    public void initialize(String sourceUrl, String parameters) throws IOException;

    /**
     * Add a listener for remote access events
     * @param raul
     */
    public void addUpdateListener(VBIPushDataSourceRAUL raul);

    /**
     * Remove the listeners for remote access events
     * @param raul
     */
    public void removeUpdateListener(VBIPushDataSourceRAUL raul);
}
