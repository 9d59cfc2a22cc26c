package com.briberia.streaming.tools.media.util.scope;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * One display of a scope renderer (waveform, vector scope...). The renderer hands it each line of
 * samples, the off-screen buffer it paints background and graticule into, and the component
 * Graphics it paints the trace on.
 */
public abstract class AbstractSubRenderer
{
    protected Color backgroundColor = Color.black;

    public Color getBackgroundColor()
    {
	return backgroundColor;
    }

    public void setBackgroundColor(Color color)
    {
	backgroundColor = color;
    }

    public abstract void updateDrawingContext(Dimension size);

    public abstract void setBuffG(Graphics g, int width, int height);

    public abstract void process(SourceInfo sourceInfo, int[] data, int length);

    public abstract void paint(Graphics g);

    public abstract Object[] getControls();

    public abstract void dispose();
}
