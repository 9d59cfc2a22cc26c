package com.briberia.streaming.mediaplayer.core;

import java.awt.GridBagConstraints;

/**
 * The grid constraints of a viewer in the layout: GridBag constraints (gridwidth and gridheight 1,
 * anchor CENTER by default) plus a fixed size, where 0 means none.
 */
public class SimpleGridLayoutConstraints extends GridBagConstraints {
    public int width;
    public int height;
}
