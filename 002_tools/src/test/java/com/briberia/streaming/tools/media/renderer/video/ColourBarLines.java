package com.briberia.streaming.tools.media.renderer.video;

import javax.media.Buffer;
import javax.media.format.VideoFormat;

/**
 * Generated 75 % colour-bar lines (white, yellow, cyan, green, magenta, red, blue, black) in the
 * scope buffer layout: 4-byte header, then big-endian 10-bit samples. CVBS lines start at the
 * sync leading edge, 13.5 MHz sampling, blanking at 256 + 0.5 code/mV (NTSC with 7.5 IRE setup,
 * 1 IRE = 7.143 mV). SDI lines are EAV, HANC, SAV, then 720 active 4:2:2 samples.
 */
public class ColourBarLines
{
    static final double[][] BARS = { { 1, 1, 1 }, { 1, 1, 0 }, { 0, 1, 1 }, { 0, 1, 0 }, { 1, 0, 1 }, { 1, 0, 0 },
	    { 0, 0, 1 }, { 0, 0, 0 } };

    static double luma(double[] rgb)
    {
	return 0.75 * (0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2]);
    }

    /** U (B-Y) and V (R-Y) of a 75 % bar, composite weighting. */
    static double[] uv(double[] rgb)
    {
	double y = luma(rgb);
	return new double[] { 0.493 * (0.75 * rgb[2] - y), 0.877 * (0.75 * rgb[0] - y) };
    }

    /** One NTSC line, 858 samples, bars from sample 148, 86 samples each; subcarrier starts at phase0. */
    static int[] ntscLine(double phase0)
    {
	int[] s = new int[858];
	double d = 2 * Math.PI * 227.5 / 858;
	for (int i = 0; i < s.length; i++)
	{
	    double ph = phase0 + i * d, ire = 0;
	    if (i < 63)
		ire = -40;
	    else if (i >= 72 && i < 106)
		ire = -20 * Math.sin(ph);
	    else if (i >= 148 && i < 148 + 8 * 86)
	    {
		double[] bar = BARS[(i - 148) / 86], uv = uv(bar);
		ire = 7.5 + 92.5 * (luma(bar) + uv[0] * Math.sin(ph) + uv[1] * Math.cos(ph));
	    }
	    s[i] = (int) Math.round(256 + 0.5 * 7.143 * ire);
	}
	return s;
    }

    /**
     * PAL lines n and n+1, 2 x 864 samples, bars from sample 162, 85 samples each. The V sign of
     * each line follows the PAL switch of the colour frame and line parity.
     */
    static int[] palLines(int colorFrame, int line, double phase0)
    {
	int[] s = new int[1728];
	double d = 2 * Math.PI * 4.43361875 / 13.5;
	boolean orient = colorFrame == 0 || colorFrame == 3 || colorFrame == 4 || colorFrame == 7;
	for (int i = 0; i < s.length; i++)
	{
	    int k = i % 864;
	    double vSign = (orient ^ ((line + i / 864) % 2 == 1)) ? -1 : 1;
	    double ph = phase0 + i * d, mv = 0;
	    if (k < 63)
		mv = -300;
	    else if (k >= 76 && k < 107)
		mv = 150 * (Math.cos(Math.toRadians(135)) * Math.sin(ph) + vSign * Math.sin(Math.toRadians(135)) * Math.cos(ph));
	    else if (k >= 162 && k < 162 + 8 * 85)
	    {
		double[] bar = BARS[(k - 162) / 85], uv = uv(bar);
		mv = 700 * (luma(bar) + uv[0] * Math.sin(ph) + vSign * uv[1] * Math.cos(ph));
	    }
	    s[i] = (int) Math.round(256 + 0.5 * mv);
	}
	return s;
    }

    /** Cb and Cr codes of a 75 % bar, Rec. 601. */
    static int[] cbcr(double[] rgb)
    {
	double y = 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
	return new int[] { (int) Math.round(512 + 0.75 * 448 * (rgb[2] - y) / 0.886),
		(int) Math.round(512 + 0.75 * 448 * (rgb[0] - y) / 0.701) };
    }

    /** One SDI line: 1716 (525) or 1728 (625) words, 8 bars of 90 samples. */
    static int[] sdiLine(boolean is625)
    {
	int len = is625 ? 1728 : 1716;
	int[] s = new int[len];
	int sav = len - 1444;
	for (int i = 0; i < len; i++)
	    s[i] = i % 2 == 0 ? 512 : 64;
	int[] trs = { 0x3FF, 0, 0, 0x274 };
	System.arraycopy(trs, 0, s, 0, 4);
	trs[3] = 0x200;
	System.arraycopy(trs, 0, s, sav, 4);
	for (int k = 0; k < 360; k++)
	{
	    double[] bar = BARS[2 * k / 90];
	    int[] c = cbcr(bar);
	    int y = (int) Math.round(64 + 0.75 * 876 * (0.299 * bar[0] + 0.587 * bar[1] + 0.114 * bar[2]));
	    int w = sav + 4 + 4 * k;
	    s[w] = c[0];
	    s[w + 1] = y;
	    s[w + 2] = c[1];
	    s[w + 3] = y;
	}
	return s;
    }

    /** A buffer as the scope depacketizer hands it to the renderer. */
    static Buffer buffer(String encoding, int version, int format, int field, int line, int[] samples)
    {
	byte[] b = new byte[4 + 2 * samples.length];
	b[0] = (byte) (version << 6);
	b[2] = (byte) (format << 5 | (field & 7) << 2 | (line >> 8) & 3);
	b[3] = (byte) line;
	for (int i = 0; i < samples.length; i++)
	{
	    b[4 + 2 * i] = (byte) (samples[i] >> 8);
	    b[5 + 2 * i] = (byte) samples[i];
	}
	Buffer buf = new Buffer();
	buf.setData(b);
	buf.setLength(b.length);
	buf.setFormat(new VideoFormat(encoding));
	return buf;
    }
}
