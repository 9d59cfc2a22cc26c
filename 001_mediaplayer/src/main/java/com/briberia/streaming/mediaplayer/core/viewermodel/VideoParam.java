/*
 * String keys for VBI-related video settings: a separate VBI source URL, parser mode, minimum font
 * size, sync refresh, and V-chip and XDS modes.
 */
package com.briberia.streaming.mediaplayer.core.viewermodel;

public interface VideoParam {
	public static final String PARAM_VBI_SOURCE_URL = "VBISourceURL";
	public static final String PARAM_VBI_PARSER_MODE = "VBIParserMode";
	public static final String PARAM_VBI_FONT_MIN_SIZE = "VBIFontMinSize";
	public static final String PARAM_VBI_SYNC_REFRESH = "VBISyncRefresh";
	public static final String PARAM_VBI_VCHIP_MODE = "VBIVChipMode";
	public static final String PARAM_VBI_XDS_MODE = "VBIXDSMode";
}
