package com.briberia.streaming.tools.rtsp;

/**
 * Receives the started and stopped events of an RTSP session, on RTSPManager's dispatcher thread.
 */
public interface RTSPEventListener
{
    public void rtspUpdate(RTSPEvent event);
}
