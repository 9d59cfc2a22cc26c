package com.briberia.streaming.mediaplayer.core.control;

import com.briberia.streaming.mediaplayer.core.ViewerControl;

import java.io.IOException;

/**
 * Has the same shape as AnalogScopeRAI, but without a field setting. Changed values come back
 * through DigitalScopeRAUL listeners registered with addUpdateListener.
 */
public interface DigitalScopeRAI extends ViewerControl {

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
    public void addUpdateListener(DigitalScopeRAUL raul);

    /**
     * Remove the listeners for remote access events
     * @param raul
     */
    public void removeUpdateListener(DigitalScopeRAUL raul);

    /**
     * Returns true if a remote device is connected
     */
    public boolean isAccessActive();

    ///////////////////////////////////////////////////////////////////////////
    //
    // Below are methods called from the client!!!
    //
    ///////////////////////////////////////////////////////////////////////////
    /**
     * set line value
     */
    public void setLine(int line);
    
    /**
     * set rate value
     */
    public void setRate(int rate);

    /**
     * Query the information of the scope
     */
    public void queryAll();
}
