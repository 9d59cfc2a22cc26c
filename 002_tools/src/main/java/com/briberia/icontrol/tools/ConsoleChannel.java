/*
 * Logs each message to its log4j Logger and then passes it, with its event type, to every
 * registered console listener. Through getForwardedListener one channel's events can be chained
 * into another channel's listeners. The global event-type level is kept here for listeners to
 * read; fire never consults it.
 */
package com.briberia.icontrol.tools;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Log4j wrapper that also sends each message to its console listeners.
 * Event types: 0 = action menu, 1 = debug, 2 = info, 3 = warning, 4 = error.
 * Every event is forwarded; filtering is the listener's job.
 */
public class ConsoleChannel
{
    public static final String[] EventTypesName = { "Menu", "Debug", "Info", "Warning", "Error" };

    /**
     * Defaults to 2, Info. setGlobalEventTypeLevel clamps it to 0 through 4, so 7 becomes 4 and -1
     * becomes 0.
     */
    private static volatile int globalEventTypeLevel = 2;

    private final Logger logger;

    /**
     * Copy-on-write, so fire walks a snapshot, and a listener may add or remove listeners while an
     * event is being delivered.
     */
    private final List listeners = new CopyOnWriteArrayList();

    public interface ConsoleChannelListener
    {
        void onConsoleEvent( int eventType, Object obj, Throwable t );

        void addConsoleListener( ConsoleChannelListener l );
    }

    public interface ConsoleChannelAction
    {
        Object addAction( javax.swing.Action a, boolean enabled );
    }

    public ConsoleChannel( Logger in_logger )
    {
        logger = in_logger;
    }

    public static int getGlobalEventTypeLevel()
    {
        return globalEventTypeLevel;
    }

    public static void setGlobalEventTypeLevel( int level )
    {
        globalEventTypeLevel = Math.max( 0, Math.min( EventTypesName.length - 1, level ) );
    }

    public void addConsoleListener( ConsoleChannelListener l )
    {
        // Null and a listener already present by equals are ignored, so each listener gets an
        // event once.
        if (l != null && !listeners.contains( l ))
        {
            listeners.add( l );
        }
    }

    public void removeConsoleListener( ConsoleChannelListener l )
    {
        listeners.remove( l );
    }

    /**
     * @return a listener that re-sends its events to this channel's listeners,
     * and adds the listeners given to it to this channel
     */
    public ConsoleChannelListener getForwardedListener()
    {
        // Registering this listener on another channel makes that channel's events reach this
        // channel's listeners too.
        return new ConsoleChannelListener()
        {
            public void onConsoleEvent( int eventType, Object obj, Throwable t )
            {
                fire( eventType, obj, t );
            }

            public void addConsoleListener( ConsoleChannelListener l )
            {
                ConsoleChannel.this.addConsoleListener( l );
            }
        };
    }

    /** Hands the action sink to the listeners, so they can add their menu actions. */
    public void triggerMenu( ConsoleChannelAction action )
    {
        // Type 0 carries the action sink as the event object and no throwable.
        fire( 0, action, null );
    }

    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public void debug( Object msg )
    {
        debug( msg, null );
    }

    public void debug( Object msg, Throwable t )
    {
        logger.debug( msg, t );
        fire( 1, msg, t );
    }

    public void info( Object msg )
    {
        info( msg, null );
    }

    public void info( Object msg, Throwable t )
    {
        logger.info( msg, t );
        fire( 2, msg, t );
    }

    public void warn( Object msg )
    {
        warn( msg, null );
    }

    public void warn( Object msg, Throwable t )
    {
        logger.warn( msg, t );
        fire( 3, msg, t );
    }

    public void error( Object msg )
    {
        error( msg, null );
    }

    public void error( Object msg, Throwable t )
    {
        logger.error( msg, t );
        fire( 4, msg, t );
    }

    private void fire( int eventType, Object obj, Throwable t )
    {
        for (Iterator it = listeners.iterator(); it.hasNext(); )
        {
            try
            {
                ((ConsoleChannelListener) it.next()).onConsoleEvent( eventType, obj, t );
            }
            catch (RuntimeException e)
            {
                // This goes to the logger alone, not through fire, so a failing listener is not
                // handed its own failure. Errors other than RuntimeException still escape.
                logger.warn( "Console listener failed", e );
            }
        }
    }
}
