/*
 * Reads and writes int preferences in the user preference tree, one node per path. Every call maps
 * its key through toKey and turns a failure into a logged warning, so a failed read gives back the
 * default and a failed write is dropped.
 */
package com.briberia.common.util;

import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * User preferences by path and key, over java.util.prefs. Keys too long for it are hashed.
 */
public class PreferencesFacade
{
    private static final Logger log = Logger.getLogger( PreferencesFacade.class );

    private static final PreferencesFacade instance = new PreferencesFacade();

    public static PreferencesFacade getInstance()
    {
        return instance;
    }

    private static String toKey( String key )
    {
        // A key longer than Preferences.MAX_KEY_LENGTH becomes "#" plus the hex of its hashCode,
        // so the same long key always maps to the same stored key.
        return key.length() <= Preferences.MAX_KEY_LENGTH ? key : "#" + Integer.toHexString( key.hashCode() );
    }

    public int getInt( String path, String key, int def )
    {
        try
        {
            return Preferences.userRoot().node( path ).getInt( toKey( key ), def );
        }
        catch (RuntimeException e)
        {
            log.warn( "Cannot read preference " + path + "/" + key, e );
            return def;
        }
    }

    public void putInt( String path, String key, int value )
    {
        try
        {
            Preferences.userRoot().node( path ).putInt( toKey( key ), value );
        }
        catch (RuntimeException e)
        {
            log.warn( "Cannot write preference " + path + "/" + key, e );
        }
    }
}
