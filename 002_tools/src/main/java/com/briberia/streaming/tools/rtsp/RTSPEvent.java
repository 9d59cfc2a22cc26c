package com.briberia.streaming.tools.rtsp;

/**
 * Represent generic RTSP events.
 * 
 */
public class RTSPEvent
{
    /**
     * create a <code>RTSPEvent</code> instance.
     *
     * @param _sessId a <code>int</code>
     * @param _status a <code>String</code>
     */
    protected RTSPEvent( int _sessId, String _status )
    {
        // Protected, so only subclasses or classes in this package create events.
        sessId = _sessId;
        status = _status;
    } 

    /**
     * Get the value of sessId.
     *
     * @return value of sessId.
     */
    public int getSessionId()
    {
        return sessId;
    }  

    /**
     * Get the value of status.
     *
     * @return value of status.
     */
    public String getStatus()
    {
        return status;
    } 

    /** Returns the simple class name with the session ID and status.
     *
     * @return a <code>String</code> value
     */
    public String toString( )
    {
        StringBuilder sb = new StringBuilder( );

        String className = getClass( ).getName( );

        // Strips the package from the runtime class name, so subclasses print their own simple
        // name. For a class with no package, lastIndexOf gives -1 and the whole name is kept.
        sb.append( className.substring( Math.max( 0, className.lastIndexOf( '.' )+1 ) ) );
        sb.append( "[sessionId=" );
        sb.append( sessId );
        sb.append( ", status=\"" );
        sb.append( status );
        sb.append( "\"]" );

        return sb.toString( );
    }

    ////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    ////////////////////////////////////////////////////////////////////////////
    private int sessId;
    private String status;
}
