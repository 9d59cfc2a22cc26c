/*
 * String keys naming audio-meter settings: overload counter and phasemeter switches, ticks and
 * labels, meter size and alignment, per-side overload thresholds, scale name, and zone limits and
 * colors. Nothing here constrains the values stored under them.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

public interface AudioParam {

	public static final String PARAM_OVERLOAD_COUNTER_ENABLED = "OverloadCounterEnabled";
	
	public static final String PARAM_PHASEMETER_ENABLED = "PhasemeterEnabled";
	
	public static final String PARAM_TICKS_ENABLED = "TicksEnabled";

	public static final String PARAM_LABELS_ENABLED = "LabelsEnabled";
	
	public static final String PARAM_METER_SIZE = "MeterSize";
	
	public static final String PARAM_METER_ALIGN = "MeterAlign";
	
	/**
	 * Left and right thresholds are separate keys, so each side is set on its own.
	 */
	public static final String PARAM_OC_THRESHOLD_LEFT = "OCThresholdLeft";
	
	public static final String PARAM_OC_THRESHOLD_RIGHT = "OCThresholdRight";
	
	public static final String PARAM_AUDIO_SCALE_NAME = "AudioScaleName";
	
	/**
	 * There are two limit keys and three color keys: the lower, middle and top zones each get a
	 * color, but only the middle and top have a limit key.
	 */
	public static final String PARAM_MIDDLE_ZONE_LIMIT = "MiddleZoneLimit";
	
	public static final String PARAM_TOP_ZONE_LIMIT = "TopZoneLimit";
	
	public static final String PARAM_LOWER_ZONE_COLOR = "LowerZoneColor";
	
	public static final String PARAM_MIDDLE_ZONE_COLOR = "MiddleZoneColor";
	
	public static final String PARAM_TOP_ZONE_COLOR = "TopZoneColor";
	
}
