/*
 * Schedules reflective method calls on one java.util.Timer daemon thread and keeps each pending or
 * repeating call in entries, so remove can cancel it by method, target and arguments. add builds
 * an Entry, records it and then schedules it. A one-shot Entry drops itself from entries when it
 * fires. All calls share the one thread, so a slow call holds back the rest.
 */
package com.briberia.common.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Calls methods by reflection after a delay, once or repeatedly, on one shared daemon thread.
 */
public class Timer
{
    private static final Logger log = Logger.getLogger( Timer.class );

    public static final Timer g_Timer = new Timer();

    private final java.util.Timer timer = new java.util.Timer( "g_Timer", true );

    private final List entries = new LinkedList();

    private class Entry extends TimerTask
    {
        final Method method;
        final Object target;
        final Object[] args;
        final boolean repeat;

        Entry( Method m, Object t, Object[] a, boolean r )
        {
            method = m;
            target = t;
            args = a;
            repeat = r;
        }

        public void run()
        {
            // A one-shot entry leaves the list before its call, so a remove made during or after
            // the call no longer finds it.
            if (!repeat)
            {
                synchronized (entries)
                {
                    entries.remove( this );
                }
            }
            try
            {
                method.invoke( target, args );
            }
            catch (Exception e)
            {
                log.error( "Timer call of " + method.getName() + " failed", e );
            }
        }
    }

    public void add( Method m, Object target, Object[] args, long delayMillis, boolean repeat )
    {
        Entry e = new Entry( m, target, args, repeat );
        synchronized (entries)
        {
            entries.add( e );
        }
        // A repeating call uses the delay as its period too: with 500 it first runs after about
        // 500 ms, then about 500 ms after each previous run. java.util.Timer refuses a period of
        // zero or less.
        if (repeat)
        {
            timer.schedule( e, delayMillis, delayMillis );
        }
        else
        {
            timer.schedule( e, delayMillis );
        }
    }

    /** Removes the entries of this method, target and arguments. */
    public void remove( Method m, Object target, Object[] args )
    {
        remove( m, target, args, true );
    }

    /** Removes every entry of this method and target. */
    public void remove( Method m, Object target )
    {
        remove( m, target, null, false );
    }

    private void remove( Method m, Object target, Object[] args, boolean matchArgs )
    {
        synchronized (entries)
        {
            for (Iterator it = entries.iterator(); it.hasNext(); )
            {
                Entry e = (Entry) it.next();
                // The method matches by equals but the target only by identity. With matchArgs the
                // arguments match element by element through Arrays.equals. Cancelling an entry
                // stops its future runs only.
                if (e.method.equals( m ) && e.target == target && (!matchArgs || Arrays.equals( e.args, args )))
                {
                    e.cancel();
                    it.remove();
                }
            }
        }
    }
}
