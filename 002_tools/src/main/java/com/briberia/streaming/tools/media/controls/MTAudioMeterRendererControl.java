package com.briberia.streaming.tools.media.controls;

import com.briberia.streaming.tools.media.renderer.video.AudioScale;

import javax.media.Control;

/**
 * Display settings of the audio level meter renderer ("mtralm").
 */
public interface MTAudioMeterRendererControl extends Control {

	public void setEnableOverloadCounter(boolean enable);

	public void setEnablePhaseMeter(boolean enable);

	public void setEnableTicks(boolean enable);

	public void setEnableLabels(boolean enable);

	/**
	 * @param size bar thickness multiplier, 1..10
	 */
	public void setMeterSize(int size);

	/**
	 * @param alignment 1 = bars on the left, 0 = bars centred
	 */
	public void setMeterAlignment(int alignment);

	public void setAudioScale(AudioScale scale);

	/**
	 * @return the scale in use, never null; its zone arrays are live
	 */
	public AudioScale getAudioScale();
}
