/*
 * Keeps the analog waveform display in step with the source's video format and the user's
 * settings. process compares each line's format with the last one seen and, on a change, swaps the
 * preset table, graticule and filter choice. It then filters at most one line into a reused array
 * and leaves it in holdBuffer for the inherited paint. The control adaptor writes the enclosing
 * renderer's fields and then refreshes either the whole drawing context or only the trace matrix.
 * The constructor sets the trace painter before videoFormatChanged, because
 * recomputeFinalTraceValues does nothing without one.
 */
package com.briberia.streaming.tools.media.renderer.video.mtanalogscope;

import com.briberia.streaming.tools.media.controls.MTAnalogScopeWaveformControl;
import com.briberia.streaming.tools.media.util.scope.AwtScopeGraticule;
import com.briberia.streaming.tools.media.util.scope.GenericScopeSubRenderer;
import com.briberia.streaming.tools.media.util.scope.PresetEntry;
import com.briberia.streaming.tools.media.util.scope.SourceInfo;

import java.awt.Color;
import java.awt.Component;

/**
 * The analog (CVBS) waveform sub-renderer. Each line is filtered by a WaveformFilter (the flat
 * filter puts the blanking level at 0) and drawn sample by sample; a PAL buffer carries lines n and
 * n+1, of which line n is drawn.
 * <p>
 * Sample scale: 0.5 code per mV (2 V over the 10-bit range, NTSC 1 IRE = 7.143 mV), 13.5 MHz
 * sampling. Graticule files are in microseconds across and IRE (NTSC) or mV (PAL) up.
 */
public class WaveformSubRenderer extends GenericScopeSubRenderer
{
    /**
     * Zoom 0..3: Normal, Black, Middle, White (the last three twice as high, centred on 0, 50 and
     * 100 IRE).
     */
    private static final PresetEntry[] PRESETS_TABLE_NTSC = {
	new PresetEntry("w_z0", 1024, 18.9, 5.0, 40, 700, 1.4, 1.4, 40, 700),
	new PresetEntry("w_z1", 1024, 18.9, 10.0, 40, 512, 1.4, 2.8, 40, 512),
	new PresetEntry("w_z2", 1024, 18.9, 10.0, 40, 1012, 1.4, 2.8, 40, 1012),
	new PresetEntry("w_z3", 1024, 18.9, 10.0, 40, 1512, 1.4, 2.8, 40, 1512) };

    /**
     * Zoom 0..3: Normal, Black, Middle, White (centred on 0, 350 and 700 mV).
     */
    private static final PresetEntry[] PRESETS_TABLE_PAL = {
	new PresetEntry("w_z0", 1024, 18.765, 0.7, 40, 700, 1.39, 1.4, 40, 700),
	new PresetEntry("w_z1", 1024, 18.765, 1.4, 40, 512, 1.39, 2.8, 40, 512),
	new PresetEntry("w_z2", 1024, 18.765, 1.4, 40, 1002, 1.39, 2.8, 40, 1002),
	new PresetEntry("w_z3", 1024, 18.765, 1.4, 40, 1492, 1.39, 2.8, 40, 1492) };

    /**
     * Each setter checks its argument where shown, then does the refresh the change needs. Zoom
     * and graticule changes redo the whole context: preset, screen fit and buffer repaint.
     * Magnification and position only rebuild the trace matrix. Trace colour and intensity only
     * recolour the painter.
     */
    class WaveformControlAdaptor implements MTAnalogScopeWaveformControl
    {
	public int getZoomOption()
	{
	    return currZoomOption;
	}

	public void setZoomOption(int zoom_option)
	{
	    // Both tables have four entries, so the valid zooms are 0 to 3 for either format.
	    if (zoom_option < 0 || zoom_option >= PRESETS_TABLE.length)
		throw new IllegalArgumentException("Invalid zoom option");
	    currZoomOption = zoom_option;
	    doUpdateDrawingContext();
	}

	public int getFilterOption()
	{
	    return currFilterOption;
	}

	public void setFilterOption(int filter_option)
	{
	    // 0 is flat, 1 is chroma (PAL or NTSC by the current format), 2 is luma; applyFilterOption
	    // maps them.
	    if (filter_option < 0 || filter_option > 2)
		throw new IllegalArgumentException("Invalid filter option");
	    currFilterOption = filter_option;
	    applyFilterOption();
	}

	public double getHMag()
	{
	    return userHMagFactor;
	}

	public void setHMag(double magFactor)
	{
	    userHMagFactor = magFactor;
	    recomputeFinalTraceValues();
	}

	public double getVMag()
	{
	    return userVMagFactor;
	}

	public void setVMag(double magFactor)
	{
	    userVMagFactor = magFactor;
	    recomputeFinalTraceValues();
	}

	public void getPos(double[] pos)
	{
	    pos[0] = userPosShiftX;
	    pos[1] = userPosShiftY;
	}

	public void setPos(double hShift, double vShift)
	{
	    userPosShiftX = hShift;
	    userPosShiftY = vShift;
	    recomputeFinalTraceValues();
	}

	public void resetPos()
	{
	    resetUserPosSettings();
	    recomputeFinalTraceValues();
	}

	public float getTraceIntensity()
	{
	    return currTracePainter.getColorIntensity();
	}

	public void setTraceIntensity(float i)
	{
	    // The painter would clamp an out-of-range value itself; here it is rejected instead.
	    if (i < 0 || i > 1)
		throw new IllegalArgumentException("Trace intensity out of range");
	    currTracePainter.setColorIntensity(i);
	}

	public Color getTraceColor()
	{
	    return currTracePainter.getColor();
	}

	public void setTraceColor(Color color)
	{
	    currTracePainter.setColor(color);
	}

	public float getGraticuleIntensity()
	{
	    return gratColorIntensity;
	}

	public void setGraticuleIntensity(float i)
	{
	    if (i < 0 || i > 1)
		throw new IllegalArgumentException("Graticule intensity out of range");
	    gratColorIntensity = i;
	    currGratPainter.setColorIntensity(gratColorIntensity);
	    // The graticule is painted into the off-screen buffer only on a context update, so a new
	    // colour shows only after this redraw.
	    doUpdateDrawingContext();
	}

	public Color getGraticuleColor()
	{
	    return gratColor;
	}

	public void setGraticuleColor(Color color)
	{
	    if (color == null)
		throw new IllegalArgumentException("Input color can not be null");
	    gratColor = color;
	    currGratPainter.setColor(gratColor);
	    doUpdateDrawingContext();
	}

	public Component getControlComponent()
	{
	    return null;
	}
    }

    /**
     * videoFormatChanged points this at one of the two tables; currZoomOption is kept across a
     * format switch, which works because both tables are the same length.
     */
    private PresetEntry[] PRESETS_TABLE;
    private String currGraticuleName;
    /**
     * The constructor replaces UNKNOWN with NTSC at once.
     */
    private int currVideoFormat = SourceInfo.UNKNOWN;
    private int currZoomOption = 0;
    private int currFilterOption = 0;
    private WaveformFilter waveformFilter = new WaveformFilter();
    /**
     * Each process call reuses this one array for the filtered line.
     */
    private int[] filtered = new int[900];
    private WaveformControlAdaptor waveformControl;

    public WaveformSubRenderer()
    {
	currTracePainter = new AwtWaveformScopePainter();
	videoFormatChanged(SourceInfo.VIDEO_FORMAT_NTSC);
    }

    public void dispose()
    {
	super.dispose();
	waveformControl = null;
    }

    public Object[] getControls()
    {
	// Created on first request and then reused; dispose drops it, so the next call builds a fresh
	// adaptor.
	if (waveformControl == null)
	    waveformControl = new WaveformControlAdaptor();
	return new Object[] { waveformControl };
    }

    public void process(SourceInfo sourceInfo, int[] inData, int inLength)
    {
	// For example, a PAL line after NTSC ones loads the PAL presets and graticule; with filter
	// option 1 it also switches to the PAL chroma filter.
	if (sourceInfo.getVideoFormat() != currVideoFormat)
	    videoFormatChanged(sourceInfo.getVideoFormat());

	// Line n only; the filter reads the back porch at samples 80..129.
	int len = Math.min(inLength, sourceInfo.getSamplesPerLine());
	// With fewer than 130 samples the back porch window is incomplete; a null holdBuffer makes the
	// inherited paint draw nothing.
	if (len < 130)
	{
	    holdBuffer = null;
	    holdBufferLen = 0;
	    return;
	}
	waveformFilter.process(inData, filtered, len);
	holdBuffer = filtered;
	holdBufferLen = len;
    }

    protected PresetEntry getCurrentPreset()
    {
	return PRESETS_TABLE[currZoomOption];
    }

    protected String getGraticuleName()
    {
	return currGraticuleName;
    }

    private void applyFilterOption()
    {
	switch (currFilterOption)
	{
	case 1:
	    // The chroma filter depends on the format, which is why videoFormatChanged calls this
	    // method again.
	    waveformFilter.setFilterOption(currVideoFormat == SourceInfo.VIDEO_FORMAT_PAL ? WaveformFilter.FILTER_CHROMA_PAL
		    : WaveformFilter.FILTER_CHROMA_NTSC);
	    break;
	case 2:
	    waveformFilter.setFilterOption(WaveformFilter.FILTER_LUMA_NTSC_PAL);
	    break;
	default:
	    waveformFilter.setFilterOption(WaveformFilter.FILTER_FLAT);
	    break;
	}
    }

    private void videoFormatChanged(int newFormat)
    {
	// Every format other than PAL, UNKNOWN included, gets the NTSC presets and graticule.
	if (newFormat == SourceInfo.VIDEO_FORMAT_PAL)
	{
	    PRESETS_TABLE = PRESETS_TABLE_PAL;
	    currGraticuleName = AwtScopeGraticule.DEFAULT_PAL_WAVEFORM_GRATICULE;
	}
	else
	{
	    PRESETS_TABLE = PRESETS_TABLE_NTSC;
	    currGraticuleName = AwtScopeGraticule.DEFAULT_NTSC_WAVEFORM_GRATICULE;
	}
	currVideoFormat = newFormat;
	// The graticule is rebuilt before doUpdateDrawingContext so that the new one gets the preset
	// transform. applyFilterOption runs after currVideoFormat is set so that its chroma choice
	// matches the new format.
	createGraticule();
	applyFilterOption();
	doUpdateDrawingContext();
    }
}
