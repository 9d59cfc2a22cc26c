/*
 * Hands objects from senders to waiting getters in arrival order. close wakes all waiters, drops
 * any queued objects and makes later sends no-ops.
 */
package com.briberia.icontrol.tools;

import java.util.LinkedList;

/**
 * Blocking FIFO queue. get() waits for an object and throws Closed once the queue is closed.
 */
public class MTQueue
{
    public static class Closed extends Exception
    {
        public Closed()
        {
            super( "Queue closed" );
        }
    }

    private final LinkedList items = new LinkedList();

    private boolean closed = false;

    public synchronized void send( Object obj )
    {
        if (!closed)
        {
            items.addLast( obj );
            notifyAll();
        }
    }

    public synchronized Object get()
        throws InterruptedException, Closed
    {
        while (items.isEmpty())
        {
            if (closed)
            {
                throw new Closed();
            }
            // The loop rechecks after each wake, so a getter woken by close throws Closed, and one
            // that another getter beat to the item waits again.
            wait();
        }
        return items.removeFirst();
    }

    public synchronized void close()
    {
        closed = true;
        items.clear();
        notifyAll();
    }
}
