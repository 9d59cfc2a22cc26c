package com.briberia.streaming.mediaplayer.core.control;

/**
 * Callbacks for DigitalScopeRAI listeners. updateLine and updateRate mirror the control's setters,
 * and there is no field callback.
 */
public interface DigitalScopeRAUL {

    /**
     * Called when the remote access connection is opened.<br>
     * Note: It is not required for the implementation to trigger an implementation of this method to be notified about
     * the data coming from the control.
     */
    public void deviceOpened();

    /**
     * Called when the remote access connection is closed.
     */
    public void deviceClosed();

    /**
     * notify the changed Line value
     * @param line
     */
    public void updateLine(int line);

    /**
     * notify the changed Rate value
     * @param rate
     */
    public void updateRate(int rate);
}
