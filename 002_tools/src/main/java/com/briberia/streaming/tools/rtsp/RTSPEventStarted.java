/*
 * Carries a session's id and status together with its streaming tracks; getTrackInfos returns the
 * array that was given.
 */
package com.briberia.streaming.tools.rtsp;

/**
 * The session started streaming its tracks.
 */
public class RTSPEventStarted extends RTSPEvent
{
    private TrackInfo[] trackInfos;

    public RTSPEventStarted(int sessId, String status, TrackInfo[] tracks)
    {
        super(sessId, status);
        trackInfos = tracks;
    }

    public TrackInfo[] getTrackInfos()
    {
        return trackInfos;
    }
}
