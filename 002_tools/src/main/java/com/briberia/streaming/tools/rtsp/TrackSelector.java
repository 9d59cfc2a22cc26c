package com.briberia.streaming.tools.rtsp;

/**
 * Picks the tracks of an SDP that a client wants to receive.
 */
public interface TrackSelector
{
    /**
     * Sets to true the entries of selection whose track is chosen. selection has the length of
     * tracks and starts all false.
     */
    public void select(TrackInfo[] tracks, boolean[] selection);

    /**
     * The media type the selector looks for, or for application selectors the attribute it
     * matches.
     */
    public String getMediaType();

    public int compareTo(TrackSelector otherSelector);
}
