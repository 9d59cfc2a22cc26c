package com.briberia.streaming.tools.media.util.scope;

/**
 * One display preset of a scope sub-renderer, in a virtual canvas whose height is refSize (the
 * width is 1.25 refSize). The graticule part maps graticule file units to the canvas, the trace
 * part maps scope data units to it: canvas x = hZoom * x + hShift, canvas y = vShift - vZoom * y.
 */
public class PresetEntry
{
    /**
     * Zooms and shifts of one drawn layer.
     */
    public static class Transform
    {
	public final double hZoom;
	public final double vZoom;
	public final double hShift;
	public final double vShift;

	public Transform(double hZoom, double vZoom, double hShift, double vShift)
	{
	    this.hZoom = hZoom;
	    this.vZoom = vZoom;
	    this.hShift = hShift;
	    this.vShift = vShift;
	}
    }

    public final String name;
    public final int refSize;
    public final Transform graticule;
    public final Transform trace;

    /**
     * One zoom for both axes of each layer.
     */
    public PresetEntry(String name, int refSize, double gratZoom, double gratHShift, double gratVShift,
	    double traceZoom, double traceHShift, double traceVShift)
    {
	this(name, refSize, gratZoom, gratZoom, gratHShift, gratVShift, traceZoom, traceZoom, traceHShift, traceVShift);
    }

    public PresetEntry(String name, int refSize, double gratHZoom, double gratVZoom, double gratHShift,
	    double gratVShift, double traceHZoom, double traceVZoom, double traceHShift, double traceVShift)
    {
	this.name = name;
	this.refSize = refSize;
	graticule = new Transform(gratHZoom, gratVZoom, gratHShift, gratVShift);
	trace = new Transform(traceHZoom, traceVZoom, traceHShift, traceVShift);
    }
}
