package com.briberia.streaming.tools.media.util.scope;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws scope data with AWT. The data is mapped to the component by the first two rows of a 3x3
 * row-major matrix. Each trace colour is drawn as its base colour scaled by the intensity.
 */
public abstract class AwtScopePainter
{
    protected int[] data;
    protected int dataLength;
    /**
     * Colours actually drawn: base colour x intensity.
     */
    protected Color[] fgcolors;
    protected double[] mat = { 1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0 };

    private Color[] baseColors = { Color.green, Color.cyan, Color.magenta };
    private float colorIntensity = 1.0f;

    public AwtScopePainter()
    {
	initActualColors();
    }

    public boolean isVector()
    {
	return false;
    }

    public boolean isWaveform()
    {
	return false;
    }

    public abstract void paint(Graphics g);

    public void setData(int[] data, int len)
    {
	this.data = data;
	this.dataLength = len;
    }

    public void setTransform(double[] mat3x3)
    {
	if (mat3x3 == null || mat3x3.length != 9)
	    throw new IllegalArgumentException("Input array must be a double[9]");
	mat = (double[]) mat3x3.clone();
    }

    public Color getColor()
    {
	return baseColors[0];
    }

    public void setColor(Color color)
    {
	if (color == null)
	    return;
	baseColors[0] = color;
	initActualColors();
    }

    public Color[] getColors()
    {
	return (Color[]) baseColors.clone();
    }

    /**
     * Null entries keep the current colour.
     */
    public void setColors(Color[] colors)
    {
	for (int i = 0; i < colors.length && i < baseColors.length; i++)
	{
	    if (colors[i] != null)
		baseColors[i] = colors[i];
	}
	initActualColors();
    }

    public float getColorIntensity()
    {
	return colorIntensity;
    }

    /**
     * @param i intensity, clamped to [0, 1]
     */
    public void setColorIntensity(float i)
    {
	colorIntensity = Math.max(0.0f, Math.min(1.0f, i));
	initActualColors();
    }

    private void initActualColors()
    {
	Color[] c = new Color[baseColors.length];
	for (int i = 0; i < c.length; i++)
	{
	    c[i] = new Color((int) (baseColors[i].getRed() * colorIntensity), (int) (baseColors[i].getGreen() * colorIntensity),
		    (int) (baseColors[i].getBlue() * colorIntensity));
	}
	fgcolors = c;
    }
}
