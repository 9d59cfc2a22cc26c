package com.briberia.icontrol.tools;

/**
 * Base64 decoding that tolerates white space and line breaks.
 */
public class Base64
{
    /** @return the decoded bytes, or null when the text is not base64 */
    public static byte[] decode( String text )
    {
        if (text == null)
        {
            return null;
        }
        try
        {
            return java.util.Base64.getDecoder().decode( text.replaceAll( "\\s", "" ) );
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
