package com.briberia.streaming.tools.media.renderer.video.mtdigitalscope;

import com.briberia.streaming.tools.media.util.scope.AwtScopePainter;

import java.awt.Graphics;

/**
 * Draws the Y, Pb and Pr waveforms of one multiplexed 10-bit 4:2:2 line (Cb Y Cr Y ...), overlaid
 * or side by side (parade). x is the Y sample index from the start of active video, y is Y - 64
 * for luma and Pb/Pr - 512 (or - 64 with the 350 mV offset) for chroma. The active video starts
 * after the SAV timing reference (3FF 000 000 XYZ with H = 0), or at word 0 if the line has none.
 */
public class AwtDigitalWaveformPainter extends AwtScopePainter
{
    public static final int DISPLAY_Y = 0x01;
    public static final int DISPLAY_PB = 0x02;
    public static final int DISPLAY_PR = 0x04;
    public static final int DISPLAY_PARADE = 0x08;
    public static final int DISPLAY_ANC = 0x10;

    /**
     * Words of active video in a 525 or 625 line.
     */
    static final int ACTIVE_WORDS = 1440;

    private int displayOption = DISPLAY_Y | DISPLAY_PB | DISPLAY_PR | DISPLAY_PARADE;
    private int pbprOffsetOption = 0;

    public boolean isWaveform()
    {
	return true;
    }

    public int getDisplayOption()
    {
	return displayOption;
    }

    public void setDisplayOption(int display_option)
    {
	displayOption = display_option;
    }

    public int getPbPrOFFSETOption()
    {
	return pbprOffsetOption;
    }

    public void setPbPrOFFSETOption(int offset_option)
    {
	pbprOffsetOption = offset_option;
    }

    /**
     * @return index of the first active video word (after SAV), or 0 if no SAV is found
     */
    static int findActiveStart(int[] data, int len)
    {
	for (int i = 0; i + 3 < len; i++)
	{
	    if (data[i] == 0x3FF && data[i + 1] == 0 && data[i + 2] == 0 && (data[i + 3] & 0x240) == 0x200)
		return (i + 4) % len;
	}
	return 0;
    }

    public void paint(Graphics g)
    {
	int[] d = data;
	int len = dataLength;
	if (d == null || len < 4)
	    return;
	int start = findActiveStart(d, len);
	// With ANC the whole line is drawn, the EAV, HANC and SAV after the active video.
	int words = (displayOption & DISPLAY_ANC) != 0 ? len : Math.min(ACTIVE_WORDS, len);
	int slot = 0;
	for (int comp = 0; comp < 3; comp++)
	{
	    if ((displayOption & (1 << comp)) == 0)
		continue;
	    int xOffset = (displayOption & DISPLAY_PARADE) != 0 ? slot * (words / 2) : 0;
	    slot++;
	    paintComponent(g, d, len, start, words, comp, xOffset);
	}
    }

    private void paintComponent(Graphics g, int[] d, int len, int start, int words, int comp, int xOffset)
    {
	// Y is every odd word, Cb words 0 mod 4, Cr words 2 mod 4.
	int first = comp == 0 ? 1 : (comp == 1 ? 0 : 2);
	int step = comp == 0 ? 2 : 4;
	int zero = comp == 0 || pbprOffsetOption == 1 ? 64 : 512;
	int n = (words - first + step - 1) / step;
	int[] xs = new int[n];
	int[] ys = new int[n];
	for (int k = 0; k < n; k++)
	{
	    int r = first + k * step;
	    double x = xOffset + (comp == 0 ? r / 2 : 2 * (r / 4));
	    double y = d[(start + r) % len] - zero;
	    xs[k] = (int) (mat[0] * x + mat[1] * y + mat[2]);
	    ys[k] = (int) (mat[3] * x + mat[4] * y + mat[5]);
	}
	g.setColor(fgcolors[comp]);
	g.drawPolyline(xs, ys, n);
    }
}
