package com.briberia.icontrol.tools;

/**
 * A small number per thread, for log lines.
 */
public class ThreadID
{
    private static int nextID = 0;

    private static final ThreadLocal threadID = new ThreadLocal()
    {
        protected synchronized Object initialValue()
        {
            return new Integer( nextID++ );
        }
    };

    public static int get()
    {
        return ((Integer) threadID.get()).intValue();
    }
}
