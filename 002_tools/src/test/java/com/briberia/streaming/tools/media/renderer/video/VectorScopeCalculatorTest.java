/*
 * Runs generated colour-bar lines through the NTSC and PAL vector scope calculators and checks the
 * angle of each bar's output point. NTSC is tried over a range of starting subcarrier phases. PAL
 * is tried for all eight colour frames and both lines of each line pair.
 */
package com.briberia.streaming.tools.media.renderer.video;

import static org.junit.Assert.assertEquals;

import com.briberia.streaming.tools.media.renderer.video.mtanalogscope.NTSCVectorScopeCalculator;
import com.briberia.streaming.tools.media.renderer.video.mtanalogscope.PALVectorScopeCalculator;
import com.briberia.streaming.tools.media.util.scope.SourceInfo;

import org.junit.Test;

/**
 * The burst-locked calculators put the colour bars at their standard vector angles, whatever the
 * subcarrier phase of the line.
 */
public class VectorScopeCalculatorTest
{
    /** yellow, cyan, green, magenta, red, blue */
    private static final double[] STANDARD_DEG = { 167, 283, 241, 61, 103, 347 };

    private static void assertAngle(String what, double expected, int[] out, int sample)
    {
	// Output holds an (x, y) pair per sample, so the angle is taken from entries 2s and 2s+1.
	double deg = Math.toDegrees(Math.atan2(out[2 * sample + 1], out[2 * sample]));
	// Folds the difference into -180..180 before the 3-degree tolerance, e.g. -13 against 347
	// gives -360, which folds to 0.
	assertEquals(what, 0, ((deg - expected) % 360 + 540) % 360 - 180, 3.0);
    }

    @Test
    public void ntscBarsAtStandardAngles()
    {
	NTSCVectorScopeCalculator calc = new NTSCVectorScopeCalculator();
	// Phases 0, 0.7, ... 5.6: nine lines, each with a different subcarrier start.
	for (double phase0 = 0; phase0 < 2 * Math.PI; phase0 += 0.7)
	{
	    int[] out = calc.calculateVectorScope(new SourceInfo(0, 0, 17), ColourBarLines.ntscLine(phase0), 858);
	    // Bars 1 to 6 skip white; each sample sits in the middle of an 86-sample bar.
	    for (int b = 0; b < 6; b++)
		assertAngle("bar " + (b + 1) + " at phase " + phase0, STANDARD_DEG[b], out, 148 + (b + 1) * 86 + 43);
	}
    }

    @Test
    public void palBarsAtStandardAnglesAndMirroredOnTheNextLine()
    {
	PALVectorScopeCalculator calc = new PALVectorScopeCalculator();
	for (int frame = 0; frame < 8; frame++)
	{
	    int line = 23 + frame;
	    int[] out = calc.calculateVectorScope(new SourceInfo(1, frame, line), ColourBarLines.palLines(frame, line, frame), 1728);
	    // Same colour-frame rule as ColourBarLines.palLines, so the expected V sign matches the
	    // generated signal.
	    boolean orient = frame == 0 || frame == 3 || frame == 4 || frame == 7;
	    for (int l = 0; l < 2; l++)
	    {
		// A -V line (PAL switch on) shows each bar mirrored about the U axis.
		double sign = (orient ^ ((line + l) % 2 == 1)) ? -1 : 1;
		// Samples at mid-bar of each 85-sample bar, offset by 864 for the second line; a mirrored
		// yellow expects -167, that is 193.
		for (int b = 0; b < 6; b++)
		    assertAngle("frame " + frame + " line " + (line + l) + " bar " + (b + 1), sign * STANDARD_DEG[b], out,
			    l * 864 + 162 + (b + 1) * 85 + 42);
	    }
	}
    }
}
