package com.briberia.streaming.tools.media.renderer.video.mtanalogscope;

import com.briberia.streaming.tools.media.util.scope.SourceInfo;

/**
 * Demodulates the chroma of a CVBS line into vector scope points.
 */
public interface VectorScopeCalculator
{
    /**
     * @return interleaved pairs: B-Y (U) at even indices, R-Y (V) at odd indices, one pair per
     *         input sample
     */
    public int[] calculateVectorScope(SourceInfo sourceInfo, int[] waveform, int datalen);

    public void dispose();
}
