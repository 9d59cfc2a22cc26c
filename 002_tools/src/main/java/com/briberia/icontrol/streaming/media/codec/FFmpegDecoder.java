package com.briberia.icontrol.streaming.media.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;
import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParserContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;

import com.briberia.streaming.tools.media.codec.MTCodec;

/**
 * Base of the decoders: hands the compressed data to FFmpeg's decoder of one codec (through its
 * parser, which cuts the data into whole frames) and gives back the decoded frames.
 */
public abstract class FFmpegDecoder extends MTCodec
{
	private static final Logger log = Logger.getLogger(FFmpegDecoder.class);

	protected AVCodecContext context;
	protected AVFrame frame;
	private AVCodecParserContext parser;
	private AVPacket packet;
	private BytePointer input;
	private int codecId;
	/** Where the parser goes on in a buffer that still holds frames to decode, or -1. */
	private int inputPos = -1;

	/** Opens FFmpeg's decoder of this codec; a previous one is closed. */
	protected void openCodec(int in_codecId) throws ResourceUnavailableException
	{
		close();
		AVCodec codec = avcodec.avcodec_find_decoder(in_codecId);
		context = (codec == null) ? null : avcodec.avcodec_alloc_context3(codec);
		if (context == null || avcodec.avcodec_open2(context, codec, (AVDictionary) null) < 0)
			throw new ResourceUnavailableException(getName() + ": cannot open decoder " + in_codecId);
		codecId = in_codecId;
		parser = avcodec.av_parser_init(in_codecId);
		packet = avcodec.av_packet_alloc();
		frame = avutil.av_frame_alloc();
	}

	/**
	 * Hands the buffer's data to the decoder, up to the first frame that it decodes; the rest of the
	 * buffer goes on when the same buffer is handed in again.
	 * @return true when a decoded frame is in {@link #frame}
	 */
	protected boolean decode(Buffer in)
	{
		int len = in.getLength();
		if (input == null || input.capacity() < len + avcodec.AV_INPUT_BUFFER_PADDING_SIZE)
			input = new BytePointer(len + avcodec.AV_INPUT_BUFFER_PADDING_SIZE);
		input.position(0).put((byte[]) in.getData(), in.getOffset(), len);
		BytePointer out = new BytePointer();
		IntPointer outSize = new IntPointer(1);
		int pos = Math.max(inputPos, 0);
		inputPos = -1;
		while (pos < len)
		{
			int used = avcodec.av_parser_parse2(parser, context, out, outSize, input.position(pos), len - pos,
			                                    avutil.AV_NOPTS_VALUE, avutil.AV_NOPTS_VALUE, 0);
			if (used < 0)
				break;
			pos += used;
			if (outSize.get() > 0)
			{
				packet.data(out).size(outSize.get());
				if (avcodec.avcodec_send_packet(context, packet) < 0)
					log.debug(getName() + ": frame refused by the decoder");
				else if (pos < len && avcodec.avcodec_receive_frame(context, frame) == 0)
				{
					inputPos = pos;
					break;
				}
			}
		}
		input.position(0);
		return inputPos >= 0 || avcodec.avcodec_receive_frame(context, frame) == 0;
	}

	/** INPUT_BUFFER_NOT_CONSUMED while the last buffer still holds frames to decode. */
	protected int remaining()
	{
		return (inputPos >= 0) ? INPUT_BUFFER_NOT_CONSUMED : 0;
	}

	/**
	 * The decoded audio frame as interleaved signed 16-bit little-endian samples.
	 */
	protected byte[] toLinear16()
	{
		int n = frame.nb_samples(), channels = frame.ch_layout().nb_channels();
		boolean planar = avutil.av_sample_fmt_is_planar(frame.format()) != 0;
		int format = avutil.av_get_packed_sample_fmt(frame.format());
		int size = avutil.av_get_bytes_per_sample(format);
		byte[] data = new byte[n * channels * 2];
		for (int c = 0; c < channels; c++)
		{
			ByteBuffer plane = frame.extended_data(planar ? c : 0).capacity((long) n * size * channels)
			                       .asByteBuffer().order(ByteOrder.nativeOrder());
			for (int i = 0; i < n; i++)
			{
				int at = (planar ? i : i * channels + c) * size;
				int sample;
				if (format == avutil.AV_SAMPLE_FMT_FLT)
					sample = (int) (Math.max(-1f, Math.min(1f, plane.getFloat(at))) * 32767);
				else if (format == avutil.AV_SAMPLE_FMT_S16)
					sample = plane.getShort(at);
				else if (format == avutil.AV_SAMPLE_FMT_S32)
					sample = plane.getInt(at) >> 16;
				else
					sample = 0;
				int out = (i * channels + c) * 2;
				data[out] = (byte) sample;
				data[out + 1] = (byte) (sample >> 8);
			}
		}
		return data;
	}

	/**
	 * The LINEAR 16-bit format of the decoded audio frame.
	 */
	protected AudioFormat linearFormat()
	{
		return linear(frame.sample_rate(), frame.ch_layout().nb_channels());
	}

	/**
	 * The audio decoders' output for an input: LINEAR 16-bit at the input's rate and channels.
	 */
	protected Format[] getMatchingOutputFormats(Format in)
	{
		AudioFormat af = (AudioFormat) in;
		return new Format[] { linear(af.getSampleRate(), af.getChannels()) };
	}

	private static AudioFormat linear(double rate, int channels)
	{
		return new AudioFormat(AudioFormat.LINEAR, rate, 16, channels, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
	}

	/** Fills the output audio buffer from the decoded frame. */
	protected int outputAudio(Buffer in, Buffer out)
	{
		byte[] data = toLinear16();
		AudioFormat af = linearFormat();
		if (!af.equals(outFormat))
			outFormat = af;
		out.setFormat(outFormat);
		out.setData(data);
		out.setOffset(0);
		out.setLength(data.length);
		out.setTimeStamp(in.getTimeStamp());
		out.setDuration((long) frame.nb_samples() * 1000000000L / frame.sample_rate());
		out.setFlags(in.getFlags());
		return BUFFER_PROCESSED_OK | remaining();
	}

	protected int getCodecId()
	{
		return codecId;
	}

	public void reset()
	{
		if (context != null)
			avcodec.avcodec_flush_buffers(context);
		inputPos = -1;
	}

	public void close()
	{
		if (parser != null)
			avcodec.av_parser_close(parser);
		if (packet != null)
			avcodec.av_packet_free(packet);
		if (frame != null)
			avutil.av_frame_free(frame);
		if (context != null)
			avcodec.avcodec_free_context(context);
		parser = null;
		packet = null;
		frame = null;
		context = null;
		codecId = avcodec.AV_CODEC_ID_NONE;
		inputPos = -1;
	}
}
