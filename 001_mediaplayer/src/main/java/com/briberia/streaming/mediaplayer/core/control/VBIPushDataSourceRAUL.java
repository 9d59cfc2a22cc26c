package com.briberia.streaming.mediaplayer.core.control;

/**
 * VBIPushDataSourceRAABase calls these methods by reflection, so renaming any of them makes its
 * constructor throw.
 */
public interface VBIPushDataSourceRAUL {
    /**
     * Called when the remote access connection is opened.<br>
     * Note: It is not required for the implementation to trigger an implementation of 
     * this method to be notified about the data coming from the control.
     */
   public void deviceOpened();

    /**
     * Called when the remote access connection is closed.
     */
    public void deviceClosed();

   /**
    * Contains the VBI Line value
    * @param line
    */
    public void notifyVBIData(byte[] line);
    
  }
