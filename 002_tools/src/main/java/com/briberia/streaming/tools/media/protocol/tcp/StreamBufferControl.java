/*
 * JMF control letting a UI read and set the buffer delay and its preference key.
 */
package com.briberia.streaming.tools.media.protocol.tcp;

import javax.media.Control;

public interface StreamBufferControl extends Control{
	public void  setPreferenceKey(String preferenceKey);
	public String getPreferenceKey();
	public void  setBufferDelayInMs(int delayInMs);
	public int getBufferDelayInMs();
}
