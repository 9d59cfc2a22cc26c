/*
 * Decodes AAC to 16-bit linear audio through FFmpegDecoder, whose decoder open sets up for AAC.
 */
package com.briberia.icontrol.streaming.media.codec.audio.aac;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.bytedeco.ffmpeg.global.avcodec;

import com.briberia.icontrol.streaming.media.codec.FFmpegDecoder;

/**
 * AAC decoder: ADTS frames ("MPEG4-GENERIC") to LINEAR 16-bit.
 */
public class AACDecoder extends FFmpegDecoder
{
	private static final String PLUGIN_NAME = "AAC Decoder";

	public AACDecoder()
	{
		supportedInputFormats = new AudioFormat[] { new AudioFormat("MPEG4-GENERIC") };
		supportedOutputFormats = new AudioFormat[] { new AudioFormat(AudioFormat.LINEAR) };
	}

	public String getName()
	{
		return PLUGIN_NAME;
	}

	public void open() throws ResourceUnavailableException
	{
		openCodec(avcodec.AV_CODEC_ID_AAC);
	}

	public int process(Buffer in, Buffer out)
	{
		if (passEmpty(in, out))
			return BUFFER_PROCESSED_OK;
		// outputAudio adds INPUT_BUFFER_NOT_CONSUMED while the buffer still holds frames, so the
		// same buffer comes back and decoding goes on from where it stopped. A buffer that yields
		// no frame leaves the output unfilled.
		return decode(in) ? outputAudio(in, out) : OUTPUT_BUFFER_NOT_FILLED;
	}
}
