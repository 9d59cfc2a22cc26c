package com.briberia.streaming.tools.media.controls;

/**
 * Marks the control of a plug-in that handles the picture's aspect ratio.
 */
public interface AspectRatioControl extends javax.media.Control
{
}
