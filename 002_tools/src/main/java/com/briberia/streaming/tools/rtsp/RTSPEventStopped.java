package com.briberia.streaming.tools.rtsp;

/**
 * The session stopped streaming (torn down, lost or failed).
 */
public class RTSPEventStopped extends RTSPEvent
{
    public RTSPEventStopped(int sessId, String status)
    {
        super(sessId, status);
    }
}
