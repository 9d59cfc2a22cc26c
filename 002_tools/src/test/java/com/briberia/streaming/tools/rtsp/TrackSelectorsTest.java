/*
 * Checks which tracks each DefaultTrackSelectors selector picks. Each test runs a selector over a
 * fixed TrackInfo array and compares the boolean mask it fills with an expected mask built by
 * only.
 */
package com.briberia.streaming.tools.rtsp;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The selection rules of DefaultTrackSelectors and GenericApplTrackSelector.
 */
public class TrackSelectorsTest
{
    /**
     * The selector gets a mask already sized to the tracks and all false. Slots it leaves
     * untouched stay false, so a false slot in the result means that track was not picked.
     */
    private static boolean[] select(TrackSelector selector, TrackInfo[] tracks)
    {
        boolean[] selection = new boolean[tracks.length];
        selector.select(tracks, selection);
        return selection;
    }

    /**
     * Builds the expected mask: true only at the given indexes. For example, only(5) is all false
     * and only(5, 0, 2) is {true, false, true, false, false]. An index at or past length throws
     * ArrayIndexOutOfBoundsException.
     */
    private static boolean[] only(int length, int... indexes)
    {
        boolean[] expected = new boolean[length];
        for (int i : indexes)
        {
            expected[i] = true;
        }
        return expected;
    }

    /** The tracks and expectations of AAA_Tester_DefaultTrackSelectors. */
    @Test
    public void testerExpectations()
    {
        TrackInfo[] tracks = {
            new TrackInfo("video", "MVC1", "1", 0, 0, 0),
            new TrackInfo("audio", "MAC1", "2", 0, 0, 0),
            new TrackInfo("audio", "MAC1", "3", 0, 0, 0),
            new TrackInfo("application", "MTRALM", "4", new String[] {"appli-subtype:x-mtralm"}, 0, 0, 0),
            new TrackInfo("application", "MTANALOGSCOPE", "5", new String[] {"appli-subtype:x-mtanalogscope"}, 0, 0, 0),
        };

        // Audio tracks are counted in order: the first audio selector takes index 1 and the second
        // takes index 2. There is only one video track, so the second-video selector's mask is all
        // false.
        assertArrayEquals(only(5, 1), select(DefaultTrackSelectors.getFirstAudioTrackSelector(), tracks));
        assertArrayEquals(only(5, 0), select(DefaultTrackSelectors.getFirstVideoTrackSelector(), tracks));
        assertArrayEquals(only(5, 2), select(DefaultTrackSelectors.getSecondAudioTrackSelector(), tracks));
        assertArrayEquals(only(5), select(DefaultTrackSelectors.getSecondVideoTrackSelector(), tracks));
        assertArrayEquals(only(5, 0, 1, 2, 3, 4), select(DefaultTrackSelectors.getAllTracksSelector(), tracks));
        // The two application tracks differ in encoding and appli-subtype: the RALM selector takes
        // index 3 and the analog scope selector takes index 4.
        assertArrayEquals(only(5, 3), select(DefaultTrackSelectors.getFirstRALMTrackSelector(), tracks));
        assertArrayEquals(only(5, 4), select(DefaultTrackSelectors.getFirstAnalogLineScopeTrackSelector(), tracks));
    }

    /** An mp2t track counts as audio and video; an application track needs media and attribute. */
    @Test
    public void mp2tAndApplicationRules()
    {
        TrackInfo[] tracks = {
            new TrackInfo("data", "mp2t", "1", 0, 0, 0),
            new TrackInfo("video", "JPEG/90000", "2", new String[] {"appli-subtype:x-mtdigitalscope"}, 0, 0, 0),
            new TrackInfo("application", "MTDIGITALSCOPE", "3", new String[] {"appli-subtype:x-mtralm"}, 0, 0, 0),
        };

        // No track has media audio here, yet the mp2t track at index 0 is what the first audio
        // selector picks.
        assertArrayEquals(only(3, 0), select(DefaultTrackSelectors.getFirstAudioTrackSelector(), tracks));
        // The video track at index 1 counts as the second video, after the mp2t track at index 0.
        assertArrayEquals(only(3, 1), select(DefaultTrackSelectors.getSecondVideoTrackSelector(), tracks));
        // Neither candidate is picked: track 1 has the digital scope subtype but media video, and
        // track 2 has the digital scope encoding but the RALM subtype.
        assertArrayEquals(only(3), select(DefaultTrackSelectors.getFirstDigitalLineScopeTrackSelector(), tracks));
        // Track 2 is picked for its application media and RALM subtype, even though its encoding
        // names the digital scope.
        assertArrayEquals(only(3, 2), select(DefaultTrackSelectors.getFirstRALMTrackSelector(), tracks));
    }
}
