package com.briberia.streaming.tools.media.controls;

import java.awt.Color;
import java.awt.Font;

import javax.media.Control;

/**
 * Master control of the digital scope renderer: display choice (1 = waveform, 2 = vector scope),
 * background and the scope info text.
 */
public interface MTDigitalScopeMasterControl extends Control
{
    public Color getScopeBackground();

    public void setScopeBackground(Color color);

    public int getScopeDisplay();

    public void setScopeDisplay(int display);

    public void setEnableScopeInfo(boolean enable);

    public void setScopeInfoColor(Color color);

    public void setScopeInfoCoord(int x, int y);

    public void setScopeInfoFont(Font font);
}
