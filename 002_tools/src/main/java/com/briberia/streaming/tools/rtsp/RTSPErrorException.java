package com.briberia.streaming.tools.rtsp;

import java.io.IOException;

/**
 * The RTSP server refused a request, or answered something the client can't use.
 */
public class RTSPErrorException extends IOException
{
    private static final long serialVersionUID = 1L;

    public RTSPErrorException()
    {
        super();
    }

    public RTSPErrorException(String message)
    {
        super(message);
    }
}
