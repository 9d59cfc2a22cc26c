/*
 * String keys for video control settings: aspect keeping, a crop rectangle and its switch, frame
 * rate, pixel format, picture adjustments such as black level, brightness, contrast and phase,
 * horizontal size and position, vertical position, and a flag saying whether video control is
 * available.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

public interface VideoControlParam {
	/**
	 * This "KeepAspectRatio" key is distinct from ViewerParam's "KeepOriginalAspectRatio"; the two
	 * name separate properties.
	 */
	public static final String PARAM_KEEP_ASPECT = "KeepAspectRatio";
	
	public static final String PARAM_IS_CROPPING = "IsCropping";
	
	/**
	 * The crop rectangle is split over four keys, and PARAM_IS_CROPPING is a separate key from
	 * them.
	 */
	public static final String PARAM_CROP_X = "CropX";
	
	public static final String PARAM_CROP_Y = "CropY";
	
	public static final String PARAM_CROP_WIDTH = "CropWidth";
	
	public static final String PARAM_CROP_HEIGHT = "CropHeight";
	
	public static final String PARAM_FRAME_RATE = "FrameRate";
	
	public static final String PARAM_PIXEL_FROMAT = "PixelFormat";
	
	public static final String PARAM_BLACKLEVEL = "BlackLevel";
	
	public static final String PARAM_BRIGHTNESS = "Brightness";
	
	public static final String PARAM_CONTRAST = "Contrast";
	
	public static final String PARAM_PHASE = "Phase";
	
	public static final String PARAM_HORSIZE = "HorizontalSize";
	
	public static final String PARAM_HORPOS = "HorizontalPosition";
	
	public static final String PARAM_VERPOS = "VerticalPosition";
	
	public static final String PARAM_HAS_VIDEO_CONTROL = "HasVideoControl";
	
}
