package com.briberia.streaming.mediaplayer.plaf.awt.util;

import java.awt.Color;

import org.apache.log4j.Logger;

/**
 * Parses the values of layout parameters.
 */
public class ParamUtils {

    private static final Logger log = Logger.getLogger(ParamUtils.class);

    /**
     * @return true for "true", "yes", "on" or "1", whatever the case; false for anything else
     */
    public static boolean parseBoolean(String value) {
        if (value == null)
            return false;
        String v = value.trim();
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
    }

    /**
     * Parses "#RRGGBB", "0xRRGGBB", a decimal RGB number or "r,g,b".
     * @return the colour, or black when the text is not a colour
     */
    public static Color parseColorCode(String value) {
        if (value != null) {
            String v = value.trim();
            try {
                String[] rgb = v.split(",");
                if (rgb.length == 3)
                    return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
                                     Integer.parseInt(rgb[2].trim()));
                return Color.decode(v);
            } catch (IllegalArgumentException e) {
            }
        }
        log.warn("Not a colour code: " + value);
        return Color.black;
    }
}
