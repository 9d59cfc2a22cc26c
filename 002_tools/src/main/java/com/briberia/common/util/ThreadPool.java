package com.briberia.common.util;

/**
 * Runs tasks on their own named daemon threads.
 */
public class ThreadPool
{
    public static void start( Runnable r, String name )
    {
        Thread t = new Thread( r, name );
        t.setDaemon( true );
        t.start();
    }
}
