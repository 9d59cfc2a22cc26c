/*
 * JMF control for getting and setting an audio/video delay in milliseconds and a preference key.
 */
package com.briberia.streaming.tools.media.codec;

import javax.media.Control;

public interface MTAVDelayControl extends Control{

	public void setPreferenceKey(String inKey);

	public String getPreferenceKey();

	public void setAVDelayInMs(int inDelayInMs);

	// In milliseconds
	public int getAVDelayInMs();	      


}
