package com.briberia.streaming.tools.media.renderer.video.mtanalogscope;

import com.briberia.streaming.tools.media.util.scope.AwtScopePainter;

import java.awt.Graphics;

/** It's AwtScopePainter which perform paint on vector data. */
public class AwtVectorScopePainter extends AwtScopePainter {
	/** Ctr */
	public AwtVectorScopePainter() {
	}
	/** @see AwtScopePainter#isVector() */
	public boolean isVector() {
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
		for (int i = 0; i < dataLength; i++) {//Transform data to point:
			// data holds interleaved x,y pairs, with point i at data[2i] and data[2i+1], so it
			// needs 2*dataLength entries.
			double _x = data[2 * i + 0];
			double _y = data[2 * i + 1];
			// This is an affine map: {1,0,10, 0,-1,200} sends (5,50) to (15,150).
			int xi = (int) (mat[0] * _x + mat[1] * _y + mat[2]);//mat contains pre-calculated parameters to speedup
			int yi = (int) (mat[3] * _x + mat[4] * _y + mat[5]);
			x[i] = xi;
			y[i] = yi;
		}
		g.drawPolyline(x, y, dataLength);
	}
}
