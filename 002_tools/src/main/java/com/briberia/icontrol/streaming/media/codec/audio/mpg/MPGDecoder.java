/*
 * Decodes MPEG audio to 16-bit linear audio. It picks FFmpeg's decoder per layer from each
 * buffer's frame header and reopens it when the layer changes, which is why open itself prepares
 * nothing.
 */
package com.briberia.icontrol.streaming.media.codec.audio.mpg;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.bytedeco.ffmpeg.global.avcodec;

import com.briberia.icontrol.streaming.media.codec.FFmpegDecoder;

/**
 * MPEG audio decoder (Layers I, II and III) to LINEAR 16-bit. It replaces JMF's own decoder,
 * which MTRegisterTask removes. The layer is read from the first frame header.
 */
public class MPGDecoder extends FFmpegDecoder
{
	private static final String PLUGIN_NAME = "MPEG Audio Decoder";

	private static final int[] LAYER_CODECS = { 0, avcodec.AV_CODEC_ID_MP3, avcodec.AV_CODEC_ID_MP2, avcodec.AV_CODEC_ID_MP1 };

	public MPGDecoder()
	{
		supportedInputFormats = new AudioFormat[] { new AudioFormat(AudioFormat.MPEG) };
		supportedOutputFormats = new AudioFormat[] { new AudioFormat(AudioFormat.LINEAR) };
	}

	public String getName()
	{
		return PLUGIN_NAME;
	}

	public void open() throws ResourceUnavailableException
	{
	}

	public int process(Buffer in, Buffer out)
	{
		if (passEmpty(in, out))
			return BUFFER_PROCESSED_OK;
		byte[] data = (byte[]) in.getData();
		int off = in.getOffset();
		// A byte 0xFF followed by a byte with its top three bits set forms the frame sync. Buffers
		// shorter than 4 bytes or without the sync give no output.
		if (in.getLength() < 4 || (data[off] & 0xFF) != 0xFF || (data[off + 1] & 0xE0) != 0xE0)
			return OUTPUT_BUFFER_NOT_FILLED;
		// Bits 1 and 2 of the second byte give the layer index. 0xFB gives 1, Layer III, MP3; 0xFD
		// gives 2, MP2; 3 is MP1; 0 is reserved and refused.
		int codecId = LAYER_CODECS[(data[off + 1] >> 1) & 3];
		if (codecId == 0)
			return OUTPUT_BUFFER_NOT_FILLED;
		if (codecId != getCodecId())
		{
			try
			{
				openCodec(codecId);
			}
			catch (ResourceUnavailableException e)
			{
				return BUFFER_PROCESSED_FAILED;
			}
		}
		return decode(in) ? outputAudio(in, out) : OUTPUT_BUFFER_NOT_FILLED;
	}
}
