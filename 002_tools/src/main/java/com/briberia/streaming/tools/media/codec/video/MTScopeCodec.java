package com.briberia.streaming.tools.media.codec.video;

import com.briberia.streaming.tools.media.codec.MTCodec;

/**
 * Base of the scope packetizers and depacketizers.
 */
public abstract class MTScopeCodec extends MTCodec
{
	/**
	 * Version in the top 2 bits of a frame's first byte: 2 for mtanalogscope, 0 for mtdigitalscope.
	 */
	protected int IN_BUFFER_VERSION_NUMBER = 0;
}
