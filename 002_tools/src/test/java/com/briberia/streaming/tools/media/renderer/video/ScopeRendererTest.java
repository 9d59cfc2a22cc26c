package com.briberia.streaming.tools.media.renderer.video;

import static org.junit.Assert.assertTrue;

import com.briberia.streaming.tools.media.controls.MTAnalogScopeMasterControl;
import com.briberia.streaming.tools.media.controls.MTAnalogScopeVectorScopeControl;
import com.briberia.streaming.tools.media.controls.MTDigitalScopeMasterControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.media.Buffer;

import org.junit.After;
import org.junit.Test;

/**
 * Generated colour-bar lines go through the renderers' process(Buffer) and paint: the trace
 * points land where the display presets put them, over the display's own graticule. The
 * component is 640 x 512, so the 1280 x 1024 preset canvas is drawn at half size.
 */
public class ScopeRendererTest
{
    private static final int TRACE = Color.green.getRGB();
    private static final int GRATICULE = new Color(204, 204, 0).getRGB();
    /** Calculator output per code of chroma amplitude, from its band-pass and low-pass filters. */
    private static final double CALC_GAIN = 3.979;

    private Frame frame;

    @After
    public void tearDown()
    {
	if (frame != null)
	    frame.dispose();
    }

    private BufferedImage render(final MTGenericScopeRenderer r, final Buffer b) throws Exception
    {
	final BufferedImage img = new BufferedImage(640, 512, BufferedImage.TYPE_INT_RGB);
	// On the event thread, so the component's own resize handling cannot interleave.
	EventQueue.invokeAndWait(new Runnable()
	{
	    public void run()
	    {
		r.setInputFormat(b.getFormat());
		Component c = r.getComponent();
		if (frame == null)
		{
		    frame = new Frame();
		    frame.setLayout(null);
		    frame.add(c);
		    frame.addNotify();
		    c.setBounds(0, 0, 640, 512);
		}
		assertTrue(r.process(b) == MTGenericScopeRenderer.BUFFER_PROCESSED_OK);
		c.paint(img.getGraphics());
		c.paint(img.getGraphics());
	    }
	});
	return img;
    }

    /** Asserts a pixel of the colour within 3 pixels of the preset canvas point (x, y). */
    private static void assertDrawn(String what, BufferedImage img, int rgb, double x, double y)
    {
	for (int i = (int) (x / 2) - 3; i <= (int) (x / 2) + 3; i++)
	    for (int j = (int) (y / 2) - 3; j <= (int) (y / 2) + 3; j++)
		if (i >= 0 && j >= 0 && i < img.getWidth() && j < img.getHeight() && (img.getRGB(i, j) & 0xFFFFFF) == (rgb & 0xFFFFFF))
		    return;
	throw new AssertionError(what + " not drawn near " + x + "," + y);
    }

    @Test
    public void analogWaveformThenVectorScope() throws Exception
    {
	MTAnalogScopeRenderer r = new MTAnalogScopeRenderer();
	Buffer b = ColourBarLines.buffer("mtanalogscope", 2, 0, 0, 17, ColourBarLines.ntscLine(0.5));
	BufferedImage img = render(r, b);
	// Waveform: x = 40 + 1.4 sample, y = 700 - 1.4 code (5 px per IRE) from blanking.
	assertDrawn("blanking", img, TRACE, 40 + 1.4 * 120, 700);
	assertDrawn("75 % white", img, TRACE, 40 + 1.4 * 190, 700 - 1.4 * 0.5 * 7.143 * 76.875);
	assertDrawn("black on the setup line", img, TRACE, 40 + 1.4 * 790, 700 - 5 * 7.5);
	assertDrawn("100 IRE line", img, GRATICULE, 600, 200);

	// After the first paint the display changes: the vector scope gets its own graticule.
	((MTAnalogScopeMasterControl) r.getControl(MTAnalogScopeMasterControl.class.getName())).setScopeDisplay(2);
	// A PAL vector scope beside it switches to PAL; this one's next preset look-up stays NTSC.
	MTAnalogScopeRenderer pal = new MTAnalogScopeRenderer();
	pal.setInputFormat(b.getFormat());
	pal.getComponent();
	((MTAnalogScopeMasterControl) pal.getControl(MTAnalogScopeMasterControl.class.getName())).setScopeDisplay(2);
	pal.process(ColourBarLines.buffer("mtanalogscope", 2, 1, 0, 100, ColourBarLines.palLines(0, 100, 0.5)));
	((MTAnalogScopeVectorScopeControl) r.getControl(MTAnalogScopeVectorScopeControl.class.getName())).setAmplOption(0);
	img = render(r, b);
	assertDrawn("U axis", img, GRATICULE, 640 - 230, 510);
	for (int bar = 1; bar < 7; bar++)
	{
	    double[] uv = ColourBarLines.uv(ColourBarLines.BARS[bar]);
	    double k = 92.5 * 7.143 * 0.5 * CALC_GAIN * 0.6523;
	    assertDrawn("bar " + bar, img, TRACE, 640 + k * uv[0], 510 - k * uv[1]);
	}
    }

    @Test
    public void digitalWaveformThenVectorScope() throws Exception
    {
	MTDigitalScopeRenderer r = new MTDigitalScopeRenderer();
	Buffer b = ColourBarLines.buffer("mtdigitalscope", 0, 5, 0, 20, ColourBarLines.sdiLine(false));
	BufferedImage img = render(r, b);
	// Y, Pb, Pr parade: x = 185 + 0.385 (720 component + sample), y = 700 - 0.559 code.
	assertDrawn("Y of 75 % white", img, TRACE, 185 + 0.385 * 45, 700 - 0.559 * 657);
	assertDrawn("Pb of yellow", img, Color.cyan.getRGB(), 185 + 0.385 * (720 + 134), 700 + 0.559 * 336);
	assertDrawn("700 mV line", img, GRATICULE, 600, 700 - 0.559 * 876);
	assertDrawn("graticule's right edge at the parade's end", img, GRATICULE, 185 + 0.385 * 3 * 720, 665);

	((MTDigitalScopeMasterControl) r.getControl(MTDigitalScopeMasterControl.class.getName())).setScopeDisplay(2);
	img = render(r, b);
	for (int bar = 1; bar < 7; bar++)
	{
	    int[] c = ColourBarLines.cbcr(ColourBarLines.BARS[bar]);
	    assertDrawn("bar " + bar, img, TRACE, 640 + c[0] - 512, 480 - (c[1] - 512));
	}
    }
}
