package com.briberia.streaming.tools.rtsp;

/**
 * Checks that an rtsp:// URI names a stream: a host and a non-empty path after it.
 */
public class RTSPUriValidate
{
    public static class NoTargetException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public NoTargetException(String message)
        {
            super(message);
        }
    }

    public static void checkRTSPUri(String uri) throws NoTargetException
    {
        if (uri == null || !uri.startsWith("rtsp://"))
        {
            throw new NoTargetException("Not an RTSP URI: " + uri);
        }

        String rest = uri.substring(7);
        int slash = rest.indexOf('/');

        if (slash <= 0 || slash == rest.length() - 1)
        {
            throw new NoTargetException("No target in RTSP URI: " + uri);
        }
    }

    private RTSPUriValidate()
    {
    }
}
