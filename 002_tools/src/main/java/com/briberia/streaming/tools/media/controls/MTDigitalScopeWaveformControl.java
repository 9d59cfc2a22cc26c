package com.briberia.streaming.tools.media.controls;

import java.awt.Color;

import javax.media.Control;

/**
 * Control of the digital waveform display. Display option bits: Y 0x01, Pb 0x02, Pr 0x04, parade
 * 0x08, ANC 0x10. Zoom 0..2 = Normal, Upper, Bottom. Pb/Pr offset 0 = none, 1 = 350 mV. Trace
 * colours are Y, Pb, Pr.
 */
public interface MTDigitalScopeWaveformControl extends Control
{
    public int getDisplayOption();

    public void setDisplayOption(int display_option);

    public int getZoomOption();

    public void setZoomOption(int zoom_option);

    public int getPbPrOFFSET();

    public void setPbPrOFFSETOption(int offset_option);

    public double getHMag();

    public void setHMag(double magFactor);

    public double getVMag();

    public void setVMag(double magFactor);

    public void getPos(double[] pos);

    public void setPos(double hShift, double vShift);

    public void resetPos();

    public float getTraceIntensity();

    public void setTraceIntensity(float i);

    public Color[] getTraceColors();

    public void setTraceColors(Color[] colors);

    public float getGraticuleIntensity();

    public void setGraticuleIntensity(float i);

    public Color getGraticuleColor();

    public void setGraticuleColor(Color color);
}
