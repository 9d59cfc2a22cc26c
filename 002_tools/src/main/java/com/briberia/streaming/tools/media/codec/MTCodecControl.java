/*
 * JMF control reporting a codec's skipped-packet count, media type and format.
 */
package com.briberia.streaming.tools.media.codec;

import javax.media.Control;

public interface MTCodecControl extends Control
{
	public int getSkippedPacketCount();
	public String getMediaType();
	public String getCodecFormat();
}
