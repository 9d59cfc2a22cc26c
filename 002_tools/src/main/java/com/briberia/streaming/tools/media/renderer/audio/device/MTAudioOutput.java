/*
 * Adds a getFormat accessor to the com.sun.media AudioOutput device interface.
 */
package com.briberia.streaming.tools.media.renderer.audio.device;

import javax.media.format.AudioFormat;

/**
 * Audio device written by MTAudioRenderThread.
 */
public interface MTAudioOutput extends com.sun.media.renderer.audio.device.AudioOutput {

	public AudioFormat getFormat();
}
