/*
 * Lists the fixed MPEG-4 encoding choices that VideoCapture offers: twelve picture sizes in
 * increasing area, each at 30 fps.
 */
package com.briberia.icontrol.streaming.media.codec.video.mpeg4;

import com.briberia.icontrol.streaming.media.VideoGroupedSettings;

import java.awt.Dimension;

/**
 * The MPEG-4 video settings, from the smallest picture to the largest, at 30 fps.
 */
public class Mpeg4Settings
{
	public static final String					ENCODING	= "MP4V-ES/RTP";

	/**
	 * As the picture grows, the quality range drops: 128x96 keeps 0.5 to 0.9, while 640x480 and
	 * larger get 0.1 to 0.7. Input and output sizes are equal in every entry, so none scales the
	 * picture. VideoCapture returns this very array, so changing an entry changes it for every
	 * caller.
	 */
	public static final VideoGroupedSettings[]	VIDEO		= new VideoGroupedSettings[] {
		new VideoGroupedSettings(ENCODING, new Dimension(128, 96), new Dimension(128, 96), 0.5f, 0.9f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(160, 120), new Dimension(160, 120), 0.5f, 0.9f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(176, 144), new Dimension(176, 144), 0.4f, 0.85f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(320, 240), new Dimension(320, 240), 0.33f, 0.82f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(352, 240), new Dimension(352, 240), 0.3f, 0.8f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(352, 288), new Dimension(352, 288), 0.3f, 0.8f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(352, 480), new Dimension(352, 480), 0.2f, 0.75f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(640, 480), new Dimension(640, 480), 0.1f, 0.7f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(800, 600), new Dimension(800, 600), 0.1f, 0.7f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(1024, 768), new Dimension(1024, 768), 0.1f, 0.7f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(1280, 1024), new Dimension(1280, 1024), 0.1f, 0.7f, 30.0f),
		new VideoGroupedSettings(ENCODING, new Dimension(1600, 1200), new Dimension(1600, 1200), 0.1f, 0.7f, 30.0f),
	};
}
