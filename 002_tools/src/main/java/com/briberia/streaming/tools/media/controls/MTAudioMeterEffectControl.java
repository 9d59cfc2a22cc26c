package com.briberia.streaming.tools.media.controls;

import javax.media.Control;
import javax.media.Format;
import javax.media.renderer.VideoRenderer;

/**
 * Control of the audio meter effect: the renderer that receives its level records.
 */
public interface MTAudioMeterEffectControl extends Control {

	public Format getAudioMeterDataFormat();

	public VideoRenderer getAudioMeterRenderer();

	public void setAudioMeterRenderer(VideoRenderer renderer);

	public void start();

	public void stop();
}
