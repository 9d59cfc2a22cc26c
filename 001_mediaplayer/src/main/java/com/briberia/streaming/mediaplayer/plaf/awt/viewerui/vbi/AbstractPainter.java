/*
 * Base for VBI overlay painters. It holds the owning display, the current pixel size (640x480
 * until a subclass updates it), normal and italic fonts, and the cell metrics and margins
 * subclasses use to lay out a character grid. findBestFitFontSize derives those from the
 * processor's grid size. initFontNormal instead lazily takes the owner's current font and measures
 * only height and descent, so getLength and drawText work without a fitted font. dispose clears
 * the fonts, so the next lookup fetches them again.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;

public abstract class AbstractPainter {

	private static final Logger log = Logger.getLogger(AbstractPainter.class);

	protected final VBIDisplayUI owner;

	public static String CC_FONT_NAME = "Lucida Console";

	protected final Dimension currSize = new Dimension(640, 480);

	protected Font fontNormal;
	protected Font fontItalic;

	protected int currTextWidth;
	protected int currTextHeight;
	protected int currTextBaseline;
	protected int currTextDescent;
	protected int currLeftMargin;
	protected int currTopMargin;

	public AbstractPainter(VBIDisplayUI owner) {
		this.owner = owner;
	}

	public void dispose() {
		this.fontNormal = null;
		this.fontItalic = null;
	}

	/**
	 * Returns false when neither a cached nor an owner font exists, so callers return -1 or draw
	 * nothing. Metrics are measured only on first load.
	 */
	private boolean initFontNormal(Graphics g) {
		if (this.fontNormal == null) {
			this.fontNormal = this.owner.getCurrentFont();
			if (this.fontNormal == null) {
				return false;
			}

			FontMetrics fm = g.getFontMetrics(this.fontNormal);
			this.currTextHeight = fm.getHeight();
			this.currTextDescent = fm.getDescent();
		}
		return true;
	}

	public int getLength(Graphics2D g, String text) {
		if (!initFontNormal(g)) {
			return -1;
		}

		Rectangle2D bds = this.fontNormal.getStringBounds(text, g.getFontRenderContext());
		return (int) bds.getWidth();
	}

	public void drawText(Graphics g, int x, int row, Color color, String text) {
		if (!initFontNormal(g)) {
			return;
		}

		// Rows count from 1, and each baseline sits one descent above the row's bottom edge. For
		// example, height 20, descent 4 and row 2 give y = 36.
		int y = this.currTextHeight * row - this.currTextDescent;

		g.setFont(this.fontNormal);
		g.setColor(color);
		g.drawString(text, x, y);
	}

	// Shrinks the font until the whole text grid fits in 90% of the current size;
	// returns false and falls back to fixed cell metrics if no size fits.
	protected boolean findBestFitFontSize(Graphics g) {
		// dim is the text grid in characters: width columns by height rows.
		Dimension dim = this.owner.aVBIProcessor.getScreenSize();

		int maxWidth = this.currSize.width * 9 / 10;
		int maxHeight = this.currSize.height * 9 / 10;
		// Starting guess. For example, a 480-pixel height gives 432 usable pixels, and 15 rows
		// give 432 / 15 - 2 = 26.
		int estimateFontSize = maxHeight / dim.height - 2;

		while (estimateFontSize >= this.owner.vbiMinFontSize) {
			this.fontNormal = new Font(CC_FONT_NAME, 0, estimateFontSize);
			FontMetrics fm = g.getFontMetrics(this.fontNormal);

			int fHeight = fm.getHeight();
			int[] arr = fm.getWidths();

			// Takes the widest advance among the widths FontMetrics reports for the first 256
			// characters, so every cell fits any of them.
			int fWidth = -2147483648;
			for (int i = 0; i < arr.length; i++) {
				if (fWidth < arr[i]) {
					fWidth = arr[i];
				}
			}

			if (fHeight * dim.height > maxHeight) {
				estimateFontSize--;
				continue;
			}
			if (fWidth * dim.width > maxWidth) {
				estimateFontSize--;
				continue;
			}
			// Style 2 is Font.ITALIC.
			this.fontItalic = this.fontNormal.deriveFont(2);

			log.debug(new StringBuffer().append("[estimateFontSize] font size=").append(estimateFontSize).toString());

			this.currTextWidth = fWidth;
			this.currTextHeight = fHeight;
			this.currTextBaseline = fm.getAscent();
			this.currTextDescent = fm.getDescent();
			// Centers the grid. For example, width 640 with 32 columns of 16 pixels gives (640 -
			// 512) / 2 = 64.
			this.currLeftMargin = ((this.currSize.width - fWidth * dim.width) / 2);
			this.currTopMargin = ((this.currSize.height - fHeight * dim.height) / 2);

			return true;
		}

		// Fallback: the 90% area is split evenly into cells, baseline and descent equal the cell
		// height, and margins are 5% per side.
		this.currTextWidth = (maxWidth / dim.width);
		this.currTextHeight = (maxHeight / dim.height);
		this.currTextBaseline = this.currTextHeight;
		this.currTextDescent = this.currTextHeight;
		this.currLeftMargin = (this.currSize.width / 20);
		this.currTopMargin = (this.currSize.height / 20);

		return false;
	}
}
