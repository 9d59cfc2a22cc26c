package com.briberia.streaming.mediaplayer.core.control;

import com.briberia.streaming.mediaplayer.core.ViewerControl;

import java.io.IOException;

/**
 * Remote access control for an analog scope. The client-side setters and queryAll pair with the
 * update callbacks of AnalogScopeRAUL, which are registered through addUpdateListener. Unlike the
 * digital scope, it also has a field setting.
 */
public interface AnalogScopeRAI extends ViewerControl {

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
    public void addUpdateListener(AnalogScopeRAUL raul);

    /**
     * Remove the listeners for remote access events
     * @param raul
     */
    public void removeUpdateListener(AnalogScopeRAUL raul);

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
     * set field value
     */
    public void setField(int field);


    /**
     * set rate value
     */
    public void setRate(int rate);

    /**
     * Query the information of the scope
     */
    public void queryAll();
}
