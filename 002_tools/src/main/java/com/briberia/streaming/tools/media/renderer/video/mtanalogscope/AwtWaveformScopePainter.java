package com.briberia.streaming.tools.media.renderer.video.mtanalogscope;

import com.briberia.streaming.tools.media.util.scope.AwtScopePainter;

import java.awt.Graphics;

/** It's AwtScopePainter which perform paint on waveform data. */
public class AwtWaveformScopePainter extends AwtScopePainter {
	/** Ctr */
	public AwtWaveformScopePainter() {
	}
	/** @see AwtScopePainter#isWaveform() */
	public boolean isWaveform() {
		return true;
	}
	/** @see AwtScopePainter#paint(Graphics) */
	public void paint(Graphics g) {
		if (data == null) {
			return;
		}
		g.setColor(fgcolors[0]);
		int[] x = new int[dataLength];
		int[] y = new int[dataLength];
		for (int i = 0; i < dataLength; i++) {
			// The sample index is x and the sample value is y, so data needs only dataLength
			// entries.
			double _x = i;
			double _y = data[i];
			// This is an affine map: with {2,0,0, 0,-1,100}, sample 3 with value 40 lands at
			// (6,60).
			int xi = (int) (mat[0] * _x + mat[1] * _y + mat[2]);//mat contains pre-calculated parameters to speedup
			int yi = (int) (mat[3] * _x + mat[4] * _y + mat[5]);
			x[i] = xi;
			y[i] = yi;
		}
		g.drawPolyline(x, y, dataLength);
	}
}
