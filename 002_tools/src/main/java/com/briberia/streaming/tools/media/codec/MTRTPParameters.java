package com.briberia.streaming.tools.media.codec;

import javax.media.Control;

/**
 * Control through which RTP stream settings are passed to a codec.
 */
public interface MTRTPParameters extends Control {
	/*
	 * Sets an RTP stream parameter.
	 */
	public void setRTPParam(String parameter, String value);
	/**
	 * Setup sync option
	 */
	public void setRTPSync(boolean sync);
}
