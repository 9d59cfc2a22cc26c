/*
 * Decodes a four-byte MPEG-1 audio frame header into layer, samples per frame, bit rate, sample
 * rate, channel count and frame size in bytes, and exposes them as public fields. analyze
 * overwrites these fields and sets isValid only when the sync pattern matches, the layer is not
 * reserved and the sample-rate index is not 3. When analyze fails it can leave values from an
 * earlier frame, so callers check isValid first, and reset zeroes every field.
 */
package com.briberia.streaming.tools.media.codec.audio.mpg;

public class FrameParser {
	/**
	 * Samples carried by one frame, used as the first factor of the frame size formula.
	 */
	private final int MPEG_AUDIO_L1_FRAME_SIZE = 384;
	private final int MPEG_AUDIO_L2_FRAME_SIZE = 1152;
	private final int MPEG_AUDIO_L3_FRAME_SIZE = 1152;

	/**
	 * Indexed by the two sample-rate bits of header byte 2; index 3 maps to 0, which analyze
	 * rejects.
	 */
	private final int MPEG1AudioSampleRateTable[] = { 44100, 48000, 32000, 0 };
	/**
	 * Bit rates in bits per second for each layer, indexed by the top four bits of header byte 2.
	 */
	private final int MPEG1AudioBitRateTableLayer1[] = { 0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0 };
	private final int MPEG1AudioBitRateTableLayer2[] = { 0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0 };
	private final int MPEG1AudioBitRateTableLayer3[] = { 0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0 };

	public boolean isValid = false;

	public int layerType;

	public int frameSize = 0;

	public int samplesPerFrame = 0;

	public int sampleRate = 0;

	public int channels = 0;

	public int bitRate = 0;

	public void analyze(byte[] inData, int inOffset, int inSize) {
		isValid = false;

		// Byte 0 must be 0xFF and the top four bits of byte 1 all set; at least four bytes must
		// exist from inOffset.
		byte inDataSync0 = (byte) ((inData[inOffset]) & 0xFF);
		byte inDataSync1 = (byte) ((inData[inOffset + 1]) & 0xF0);

		if (inDataSync0 == (byte) 0xFF && inDataSync1 == (byte) 0xF0) {
			int ID = (inData[inOffset + 1] >> 3) & 1;
			int layer = (inData[inOffset + 1] >> 1) & 3;
			int bitrateIndex = (inData[inOffset + 2] >> 4) & 0xf;
			int sampleIndex = (inData[inOffset + 2] >> 2) & 3;
			int audioChannels = (inData[inOffset + 3] >> 6) & 3;

			// The layer bits run inversely: 3 is Layer I, 2 Layer II, 1 Layer III, and 0 falls to
			// the invalid branch.
			if (layer == 3) {
				layerType = 1;
				samplesPerFrame = MPEG_AUDIO_L1_FRAME_SIZE;

				bitRate = MPEG1AudioBitRateTableLayer1[bitrateIndex];

				sampleRate = MPEG1AudioSampleRateTable[sampleIndex];

				// Channel mode 3 is single channel; every other mode counts as two channels.
				if (audioChannels == 3) {
					channels = 1;
				} else {
					channels = 2;
				}

				if (sampleRate > 0) {
					// Integer division truncates; for example 384 * 128000 / 48000 / 8 gives 128
					// bytes.
					frameSize = (samplesPerFrame * bitRate) / sampleRate / 8;
					isValid = true;
				} else {
					isValid = false;
				}
			} else if (layer == 2) {
				layerType = 2;
				samplesPerFrame = MPEG_AUDIO_L2_FRAME_SIZE;

				bitRate = MPEG1AudioBitRateTableLayer2[bitrateIndex];

				sampleRate = MPEG1AudioSampleRateTable[sampleIndex];

				if (audioChannels == 3) {
					channels = 1;
				} else {
					channels = 2;
				}

				if (sampleRate > 0) {
					frameSize = ((samplesPerFrame) * bitRate) / sampleRate / 8;
					isValid = true;
				} else {
					isValid = false;
				}
			} else if (layer == 1) {
				layerType = 3;
				samplesPerFrame = MPEG_AUDIO_L3_FRAME_SIZE;

				bitRate = MPEG1AudioBitRateTableLayer3[bitrateIndex];

				sampleRate = MPEG1AudioSampleRateTable[sampleIndex];

				if (audioChannels == 3) {
					channels = 1;
				} else {
					channels = 2;
				}

				if (sampleRate > 0) {
					// For example 1152 * 128000 / 44100 truncates to 3343, and dividing by 8 gives
					// 417 bytes.
					frameSize = (samplesPerFrame * bitRate) / sampleRate / 8;
					isValid = true;
				} else {
					isValid = false;
				}
			} else {
				isValid = false;
			}
		} else {
			isValid = false;
		}
	}

	/**
	 * Also zeroes layerType, which analyze sets only on a recognised layer.
	 */
	public void reset() {
		isValid = false;

		layerType = 0;

		frameSize = 0;

		samplesPerFrame = 0;

		sampleRate = 0;

		channels = 0;

		bitRate = 0;
	}

}
