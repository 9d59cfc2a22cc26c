/*
 * Getter and setter pairs for the analog waveform view: the coded zoom and filter options,
 * separate horizontal and vertical magnification, position shift, and the trace and graticule
 * look.
 */
package com.briberia.streaming.tools.media.controls;

import java.awt.Color;

import javax.media.Control;

/**
 * Control of the analog waveform display. Zoom 0..3 = Normal, Black, Middle, White; filter 0..2 =
 * Flat, Chroma, Luma (low pass). Intensities are within 0..1.
 */
public interface MTAnalogScopeWaveformControl extends Control
{
    public int getZoomOption();

    public void setZoomOption(int zoom_option);

    public int getFilterOption();

    public void setFilterOption(int filter_option);

    /**
     * Horizontal and vertical magnification are set separately here, unlike the single setMag of
     * the vector scope controls.
     */
    public double getHMag();

    public void setHMag(double magFactor);

    public double getVMag();

    public void setVMag(double magFactor);

    /**
     * Fills the caller's array with the horizontal and vertical shift that setPos sets.
     */
    public void getPos(double[] pos);

    public void setPos(double hShift, double vShift);

    public void resetPos();

    public float getTraceIntensity();

    public void setTraceIntensity(float i);

    public Color getTraceColor();

    public void setTraceColor(Color color);

    public float getGraticuleIntensity();

    public void setGraticuleIntensity(float i);

    public Color getGraticuleColor();

    public void setGraticuleColor(Color color);
}
