/*
 * Plots the chroma of one line as vector scope points. It finds active video with the waveform
 * painter's SAV search and takes one Cb/Cr pair every four words, centred on 512. Each pair goes
 * through the inherited matrix, and all points are joined by one polyline in the first trace
 * colour.
 */
package com.briberia.streaming.tools.media.renderer.video.mtdigitalscope;

import com.briberia.streaming.tools.media.util.scope.AwtScopePainter;

import java.awt.Graphics;

/**
 * Draws the (Cb - 512, Cr - 512) points of the active video of one multiplexed 10-bit 4:2:2 line.
 */
public class AwtDigitalVectorPainter extends AwtScopePainter
{
    public boolean isVector()
    {
	return true;
    }

    public void paint(Graphics g)
    {
	int[] d = data;
	int len = dataLength;
	if (d == null || len < 4)
	    return;
	int start = AwtDigitalWaveformPainter.findActiveStart(d, len);
	// With 1440 or more words this gives 360 pairs; the modulo wraps reads past the line's end
	// back to word 0.
	int n = Math.min(AwtDigitalWaveformPainter.ACTIVE_WORDS, len) / 4;
	int[] xs = new int[n];
	int[] ys = new int[n];
	for (int k = 0; k < n; k++)
	{
	    double x = d[(start + 4 * k) % len] - 512;
	    double y = d[(start + 4 * k + 2) % len] - 512;
	    xs[k] = (int) (mat[0] * x + mat[1] * y + mat[2]);
	    ys[k] = (int) (mat[3] * x + mat[4] * y + mat[5]);
	}
	g.setColor(fgcolors[0]);
	g.drawPolyline(xs, ys, n);
    }
}
