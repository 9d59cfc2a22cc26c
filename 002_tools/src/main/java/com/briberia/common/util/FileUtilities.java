package com.briberia.common.util;

/**
 * File helpers.
 */
public class FileUtilities
{
    /**
     * Loads a native library by name.
     * @throws Exception when it cannot be loaded
     */
    public static void loadLibrary( String name )
        throws Exception
    {
        try
        {
            System.loadLibrary( name );
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new Exception( "Cannot load library " + name + ": " + e.getMessage(), e );
        }
    }
}
