package com.briberia.streaming.tools.media.util.scope;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Base of the scope sub-renderers. It holds the current preset, the graticule and trace painters,
 * the user magnification and position, and the off-screen buffer that gets background and
 * graticule. Presets are given in a virtual canvas refSize high and 1.25 refSize wide, which is
 * scaled to fit the component (screenZoomFactor).
 */
public abstract class GenericScopeSubRenderer extends AbstractSubRenderer
{
    /**
     * Width of the virtual canvas, relative to its height.
     */
    private static final double CANVAS_ASPECT = 1.25;

    protected AwtScopePainter currTracePainter;
    protected AwtScopeGraticule currGratPainter;
    protected Color gratColor = AwtScopeGraticule.getDefaultColor();
    protected float gratColorIntensity = AwtScopeGraticule.getDefaultColorIntensity();

    protected double userHMagFactor = 1.0;
    protected double userVMagFactor = 1.0;
    /**
     * User position shift, in component pixels.
     */
    protected double userPosShiftX = 0.0;
    protected double userPosShiftY = 0.0;
    protected double screenZoomFactor = 1.0;
    protected PresetEntry currPreset;

    protected int[] holdBuffer;
    protected int holdBufferLen;

    private Dimension drawingSize;
    private Graphics buffG;
    private int buffWidth;
    private int buffHeight;

    protected abstract PresetEntry getCurrentPreset();

    protected abstract String getGraticuleName();

    /**
     * Loads the graticule named by getGraticuleName and gives it the current colour and intensity.
     */
    protected void createGraticule()
    {
	currGratPainter = new AwtScopeGraticule(getGraticuleName());
	currGratPainter.setColor(gratColor);
	currGratPainter.setColorIntensity(gratColorIntensity);
    }

    protected void resetUserPosSettings()
    {
	userPosShiftX = 0.0;
	userPosShiftY = 0.0;
    }

    /**
     * Takes the current preset, fits it to the drawing size, and redraws background and graticule.
     */
    protected void doUpdateDrawingContext()
    {
	currPreset = getCurrentPreset();
	if (drawingSize != null && drawingSize.width > 0 && drawingSize.height > 0)
	{
	    screenZoomFactor = Math.min(drawingSize.width / (CANVAS_ASPECT * currPreset.refSize), drawingSize.height
		    / (double) currPreset.refSize);
	}
	if (currGratPainter != null)
	{
	    PresetEntry.Transform g = currPreset.graticule;
	    currGratPainter.setTransform(g.hZoom * screenZoomFactor, g.vZoom * screenZoomFactor, g.hShift * screenZoomFactor,
		    g.vShift * screenZoomFactor);
	}
	recomputeFinalTraceValues();
	paintBuffer();
    }

    /**
     * Trace matrix from preset, screen zoom, user magnification and user position.
     */
    protected void recomputeFinalTraceValues()
    {
	if (currPreset == null || currTracePainter == null)
	    return;
	PresetEntry.Transform t = currPreset.trace;
	currTracePainter.setTransform(new double[] { t.hZoom * screenZoomFactor * userHMagFactor, 0.0,
		t.hShift * screenZoomFactor + userPosShiftX, 0.0, -t.vZoom * screenZoomFactor * userVMagFactor,
		t.vShift * screenZoomFactor + userPosShiftY, 0.0, 0.0, 1.0 });
    }

    private void paintBuffer()
    {
	Graphics g = buffG;
	if (g == null)
	    return;
	g.setColor(backgroundColor);
	g.fillRect(0, 0, buffWidth, buffHeight);
	// A graticule whose resource failed to load has no name and no segments.
	if (currGratPainter != null && currGratPainter.getName() != null)
	    currGratPainter.paint(g);
    }

    public void setBackgroundColor(Color color)
    {
	super.setBackgroundColor(color);
	paintBuffer();
    }

    public void updateDrawingContext(Dimension size)
    {
	drawingSize = size;
	doUpdateDrawingContext();
    }

    public void setBuffG(Graphics g, int width, int height)
    {
	buffG = g;
	buffWidth = width;
	buffHeight = height;
	paintBuffer();
    }

    public void process(SourceInfo sourceInfo, int[] data, int length)
    {
	holdBuffer = data;
	holdBufferLen = length;
    }

    public void paint(Graphics g)
    {
	AwtScopePainter painter = currTracePainter;
	int[] data = holdBuffer;
	if (painter == null || data == null)
	    return;
	painter.setData(data, holdBufferLen);
	painter.paint(g);
    }

    public Object[] getControls()
    {
	return new Object[0];
    }

    public void dispose()
    {
	buffG = null;
	holdBuffer = null;
	holdBufferLen = 0;
    }
}
