package com.briberia.streaming.tools.media.codec.video.mtralm;

import com.briberia.streaming.tools.media.codec.MTCodec;

/**
 * Base of the mtralm (remote audio level meter) packetizer and depacketizer.
 */
public abstract class MTRALMCodec extends MTCodec {

	public static final String PLUGIN_NAME = "MT RALM Codec";

	public MTRALMCodec(String inEncoding, String outEncoding) {
		setSupportedFormats(inEncoding, outEncoding);
	}

	public String getName() {
		return PLUGIN_NAME + " " + supportedInputFormats[0].getEncoding() + " -> "
				+ supportedOutputFormats[0].getEncoding();
	}
}
