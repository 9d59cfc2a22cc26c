package com.briberia.streaming.tools.media.renderer.video.mtanalogscope;

/**
 * Estimates the phase of the colour burst of a band-passed CVBS line that starts at the sync
 * leading edge. The burst is correlated with the subcarrier over the 40 samples that end at sample
 * n, weighted by a Hann window (which keeps the error below 1.5 degrees whatever the subcarrier
 * phase), and the angle returned (burst phase + 180 degrees) is the phase of the B-Y (U) axis.
 */
public class BurstAngleEstimator
{
    private static final int WINDOW = 40;

    private final double deltaPhi;
    private final int n;

    /**
     * @param fSubcarrier subcarrier frequency (only its ratio to fSampling matters)
     * @param fSampling sampling frequency
     * @param n index of the end of the burst window
     */
    public BurstAngleEstimator(double fSubcarrier, double fSampling, int n)
    {
	this.deltaPhi = 2 * Math.PI * fSubcarrier / fSampling;
	this.n = n;
    }

    /**
     * @return U axis phase in radians
     */
    public double estimateBurstAngle(int[] bandPassed)
    {
	double i_sum = 0.0;
	double q_sum = 0.0;
	int first = Math.max(0, n - WINDOW);
	for (int i = first; i < n; i++)
	{
	    double w = Math.sin(Math.PI * (i - first + 0.5) / (n - first));
	    i_sum += w * w * bandPassed[i] * Math.sin(i * deltaPhi);
	    q_sum += w * w * bandPassed[i] * Math.cos(i * deltaPhi);
	}
	return Math.atan2(q_sum, i_sum) + Math.PI;
    }
}
