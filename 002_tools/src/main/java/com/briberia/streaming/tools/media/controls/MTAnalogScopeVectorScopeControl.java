/*
 * Getter and setter pairs for the analog vector scope view: the coded zoom, amplitude and setup
 * options, magnification, position shift, rotation, and the trace and graticule look.
 */
package com.briberia.streaming.tools.media.controls;

import java.awt.Color;

import javax.media.Control;

/**
 * Control of the analog vector scope display. Zoom 0 = Full, 1 = Centre, 2..5 = quadrants Q1..Q4;
 * amplitude 0 = 75 %, 1 = 100 %; setup 0 = with 7.5 IRE setup, 1 = without. Intensities are
 * within 0..1.
 */
public interface MTAnalogScopeVectorScopeControl extends Control
{
    public int getZoomOption();

    public void setZoomOption(int zoom_option);

    public int getAmplOption();

    public void setAmplOption(int ampl_option);

    public int getSetupOption();

    public void setSetupOption(int setup_option);

    public double getMag();

    public void setMag(double magFactor);

    /**
     * Fills the caller's array instead of returning one; it takes the horizontal and vertical
     * shift that setPos sets.
     */
    public void getPos(double[] pos);

    public void setPos(double hShift, double vShift);

    /**
     * Resets the shift set by setPos.
     */
    public void resetPos();

    public double getRotDegree();

    /**
     * Rotation is given in degrees; resetRot resets it.
     */
    public void setRotDegree(double degree);

    public void resetRot();

    public float getTraceIntensity();

    public void setTraceIntensity(float i);

    public Color getTraceColor();

    public void setTraceColor(Color color);

    public float getGraticuleIntensity();

    public void setGraticuleIntensity(float i);

    public Color getGraticuleColor();

    public void setGraticuleColor(Color color);
}
