/*
 * String keys for general viewer settings: size, background, minimum buffer threshold, and the
 * aspect-ratio options with their background color.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

public interface ViewerParam {

	public static final String PARAM_WIDTH					= "Width"			;
	public static final String PARAM_HEIGHT					= "Height"			;
	public static final String PARAM_BACKGROUND				= "Background"		;

	/**
	 * StreamingVideoViewerModel sets this to "400" in its constructor; the value is stored as a
	 * string.
	 */
	public static final String PARAM_BUFFER_MIN_THRESH		= "BufferMinimumThreshold";

	public static final String PARAM_BASIC_ASPECT_RATIO		 = "BasicAspectRatio";
	public static final String PARAM_DYNAMIC_ASPECT_RATIO	 = "DynamicAspectRatio";
	public static final String PARAM_KEEP_ORIGINAL_ASPECT_RATIO = "KeepOriginalAspectRatio";
	public static final String PARAM_ASPECT_RATIO_BACKGROUND = "AspectRatioBackColor";
}
