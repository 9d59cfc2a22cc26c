package com.briberia.streaming.tools.rtsp;

/**
 * The server no longer knows the session (PLAY or PAUSE refused).
 */
public class RTSPSessionLostException extends RTSPErrorException
{
    private static final long serialVersionUID = 1L;

    public RTSPSessionLostException(String message)
    {
        super(message);
    }
}
