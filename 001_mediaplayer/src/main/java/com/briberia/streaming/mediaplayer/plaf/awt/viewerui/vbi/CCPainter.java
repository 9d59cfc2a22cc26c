/*
 * Paints a closed-caption character grid from a snapshot made by the owner's processor. The
 * constructor reads the snapshot's text buffer, attribute buffer and grid size once, and
 * updateCCSnapshot asks the processor to refill that same snapshot. paint tracks the owner's size,
 * fits a font when the owner has none, and shifts to the margins. Under the same lock as
 * updateCCSnapshot, it draws black boxes behind each row's text and then the characters. Buffers
 * are row-major, one cell per column, and 0 marks an empty cell.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi;

import com.briberia.icontrol.tools.vbiprocessor.CCSnapshot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public class CCPainter extends AbstractPainter {
	private boolean showText;
	private CCSnapshot snapshot;
	private char[] textBuffer;
	private byte[] attrBuffer;
	protected Dimension textScreenSize;

	public CCPainter(VBIDisplayUI aVBIDisplayUI) {
		super(aVBIDisplayUI);
		this.showText = true;

		this.snapshot = aVBIDisplayUI.aVBIProcessor.createCCSnapshot();
		this.textBuffer = this.snapshot.getTextBuffer();
		this.attrBuffer = this.snapshot.getAttrBuffer();
		this.textScreenSize = this.snapshot.getScreenSize();
	}

	public void dispose() {
		this.textBuffer = null;
		this.attrBuffer = null;
		this.snapshot = null;
	}

	public synchronized void updateCCSnapshot() {
		this.owner.aVBIProcessor.updateCCSnapshot(this.snapshot);
	}

	public void paint(Graphics g) {
		Dimension size = this.owner.getSize();

		if (!this.currSize.equals(size)) {
			this.currSize.setSize(size);
		}

		if (this.owner.getCurrentFont() == null) {
			// If no size fits, boxes are still drawn but text is not. The font is stored on the
			// owner, so later paints skip fitting while it is set, even after a size change.
			this.showText = findBestFitFontSize(g);
			this.owner.setCurrentFont(this.fontNormal);
		}

		g.translate(this.currLeftMargin, this.currTopMargin);
		// Shares the lock with updateCCSnapshot, so a refill cannot change the buffers mid-draw.
		synchronized (this) {
			paintBoxes(g);
			if (this.showText) {
				paintText(g);
			}
		}
		g.translate(-this.currLeftMargin, -this.currTopMargin);
	}

	// Draws a black background box spanning the non-empty characters of each row.
	private void paintBoxes(Graphics g) {
		for (int i = 0; i < this.textScreenSize.height; i++) {
			boolean firstChar = true;
			int lastCharIdx = 0;
			int firstCharIdx = 0;

			for (int j = 0; j < this.textScreenSize.width; j++) {
				if (this.textBuffer[(i * this.textScreenSize.width + j)] == 0)
					continue;

				if (firstChar)
					firstCharIdx = j;
				lastCharIdx = j;
				firstChar = false;
			}

			if (firstChar) {
				continue;
			}

			g.setColor(Color.black);
			// The box starts half a cell left of the first character and spans two more cells than
			// the gap. For example, columns 3 to 5 with 10-pixel cells give x = 25 and width 50.
			g.fillRect(this.currTextWidth * firstCharIdx - (this.currTextWidth >> 1), i * this.currTextHeight,
					(lastCharIdx - firstCharIdx + 2) * this.currTextWidth, this.currTextHeight);
		}
	}

	private void paintText(Graphics g) {
		g.setColor(Color.white);
		for (int i = 0; i < this.textScreenSize.height; i++) {
			int y = i * this.currTextHeight;
			for (int j = 0; j < this.textScreenSize.width; j++) {
				char ch = this.textBuffer[(i * this.textScreenSize.width + j)];
				if (ch == 0) {
					continue;
				}

				int x = j * this.currTextWidth;
				byte attr = this.attrBuffer[(i * this.textScreenSize.width + j)];

				// Attribute bit 0 selects italic, and bit 1 draws a line across the cell's top
				// edge.
				if ((attr & 0x1) != 0)
					g.setFont(this.fontItalic);
				else {
					g.setFont(this.fontNormal);
				}
				// The baseline is the row's top plus the font ascent.
				g.drawString(String.valueOf(ch), x, y + this.currTextBaseline);

				if ((attr & 0x2) != 0)
					g.drawLine(x, y, x + this.currTextWidth, y);
			}
		}
	}
}
