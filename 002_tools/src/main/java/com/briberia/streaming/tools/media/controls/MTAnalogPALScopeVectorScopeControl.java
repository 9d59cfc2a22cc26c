package com.briberia.streaming.tools.media.controls;

/**
 * Vector scope control of a PAL source, with its vector display mode.
 */
public interface MTAnalogPALScopeVectorScopeControl extends MTAnalogScopeVectorScopeControl
{
    public int getVectorDisplayMode();

    public void setVectorDisplayMode(int vector_display);
}
