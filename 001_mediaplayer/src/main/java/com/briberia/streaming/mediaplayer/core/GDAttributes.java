/*
 * Constants naming the GD node and the attribute keys read from it; the grid, weight, anchor and
 * fill keys match the field names of java.awt.GridBagConstraints.
 */
package com.briberia.streaming.mediaplayer.core;

public interface GDAttributes {

	public static final String GD_NODE_NAME = "GD";

	// Attribute keys
	public static final String GD_WIDTH_KEY = "width";
	public static final String GD_HEIGHT_KEY = "height";
	public static final String GD_GRIDX_KEY = "gridx";
	public static final String GD_GRIDY_KEY = "gridy";
	public static final String GD_GRIDWIDTH_KEY = "gridwidth";
	public static final String GD_GRIDHEIGHT_KEY = "gridheight";
	public static final String GD_WEIGHTX_KEY = "weightx";
	public static final String GD_WEIGHTY_KEY = "weighty";
	public static final String GD_ANCHOR_KEY = "anchor";
	public static final String GD_FILL_KEY = "fill";
}
