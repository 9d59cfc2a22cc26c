package com.briberia.streaming.tools.media.codec.audio.ac3;

/**
 * Implements an AC3 audio frame parser.
 * <p>
 * It parses the audio headers to retrieve the AC3 audio information like audio
 * bit rate, sample rate, channel mode etc..
 */
public class FrameParser {

 /**
	* AC3 frame size table index 0
	*/
	private final int[] AC3FrameSizeTableIndex0 = {
	  64,    64,    80,    80,    96,    96,   112,   112,
	  128,   128,   160,   160,   192,   192,   224,   224,
	  256,   256,   320,   320,   384,   384,   448,   448,
	  512,   512,   640,   640,   768,   768,   896,   896,
	  1024,  1024,  1152,  1152,  1280,  1280
	};

 /**
	* AC3 frame size table index 1
	*/
	private final int[] AC3FrameSizeTableIndex1 = {
	  69,    70,    87,    88,    104,   105,   121,   122,
	  139,   140,   174,   175,   208,   209,   243,   244,
	  278,   279,   348,   349,   417,   418,   487,   488,
	  557,   558,   696,   697,   835,   836,   975,   976,
	  1114,  1115,  1253,  1254,  1393,  1394
	};

 /**
	* AC3 frame size table index 2
	*/
	private final int[] AC3FrameSizeTableIndex2 = {
	  96,    96,    120,   120,   144,   144,   168,   168,
	  192,   192,   240,   240,   288,   288,   336,   336,
	  384,   384,   480,   480,   576,   576,   672,   672,
	  768,   768,   960,   960,   1152,  1152,  1344,  1344,
	  1536,  1536,  1728,  1728,  1920,  1920
	};

 /**
	* AC3 bit rate table
	*/
	private final int[] AC3BitRateTable = {
	  32000,    40000,    48000,    56000,    64000,    80000,    96000,  112000,
	  128000,   160000,   192000,   224000,   256000,   320000,   384000, 448000,
	  512000,   576000,   640000
	};

 /**
	* AC3 sample rate table
	*/
	private final int[] AC3SampleRateTable = {48000, 44100, 32000};

	/**
	 * Indicates if the frame is valid or not.
   */
	public boolean isValid = false;

	/**
	 * Layer type; not set by this parser.
	 */
	public int layerType = 0;

	/**
	 * The audio frame size, in bytes.
	 */
	public int frameSize = 0;

	/**
	 * The audio samples number per frame.
	 */
	public int samplesPerFrame = 0;

	/**
	 * The audio sample rate.
	 */
	public int sampleRate = 0;

	/**
	 * The audio bit rate.
	 */
	public int bitRate = 0;

	/**
	 * The channel mode.
	 */
	public int mode = 0;

	/**
	 * The number of channels in use.
	 */
	public int channels = 0;

	/**
	 * Indicates if the lfe channel is activated.
	 */
	public boolean lfeActivated = false;

	/**
	 * Parse the AC3 audio frame to retrieve the audio informations.
	 * <p>
   * It parses the audio header contained in the supplied byte array. If a
	 * valid header has been found, it fills the various public fields of
	 * this parser.
	 *
	 * @param inData the audio data to parse
	 * @param inOffset the offset of the data within the buffer
	 * @param inSize the size of the data within the buffer
	 */
	public void analyze(byte[] inData, int inOffset, int inSize) {

		int frmSizeCode = 0;

		// The header reads up to inOffset+6, so 7 bytes must fit in both inSize and the array. On
		// this return, or any invalid frame, fields other than isValid keep their old values; call
		// reset() first.
		if (inData == null || inOffset < 0 || inSize < 7 || inOffset > inData.length - 7) {
			isValid = false;
			return;
		}

		// Requires the 0x0B77 sync word and a frame size code below 38, so every table lookup
		// below stays in range.
		if(inData[inOffset] == (byte) 0x0b && inData[inOffset+1] == (byte) 0x77
				&& (inData[inOffset+4] & 0x3f) < AC3FrameSizeTableIndex0.length) {

		  isValid = true;

			// Sample rate code, selects the frame size table
			frmSizeCode = (inData[inOffset+4] >> 6) & 0x03;

			switch(frmSizeCode) {
				case 0:
					// Table entries are in 16-bit words, hence the doubling: code 8 at 48000 Hz
					// gives 128 * 2 = 256 bytes.
					frameSize = AC3FrameSizeTableIndex0[inData[inOffset+4] & 0x3f] * 2;
					break;
				case 1:
					frameSize = AC3FrameSizeTableIndex1[inData[inOffset+4] & 0x3f] * 2;
					break;
				case 2:
					frameSize = AC3FrameSizeTableIndex2[inData[inOffset+4] & 0x3f] * 2;
					break;
				// Code 3 has no frame size table and marks the frame invalid.
				default:
					isValid = false;
					break;
			}

			if (isValid) {

				// The bit rate (bits/sec)
				bitRate = AC3BitRateTable[(inData[inOffset+4] & 0x3f) >> 1];

				// The mode, that is the number of audio channels
				mode = (inData[inOffset+6] & 0xE0) >> 5;

				// The bit holding the LFE flag differs by mode. An active LFE adds one to
				// channels.
				switch(mode) {
					case 0:
						channels = 2;
						lfeActivated = ((inData[inOffset+6] & 0x10) == 0x10);
						break;
					case 1:
						channels = 1;
						lfeActivated = ((inData[inOffset+6] & 0x10) == 0x10);
						break;
					case 2:
						channels = 2;
						lfeActivated = ((inData[inOffset+6] & 0x04) == 0x04);
						break;
					case 3:
						channels = 3;
						lfeActivated = ((inData[inOffset+6] & 0x04) == 0x04);
						break;
					case 4:
						channels = 3;
						lfeActivated = ((inData[inOffset+6] & 0x04) == 0x04);
						break;
					case 5:
						channels = 4;
						lfeActivated = ((inData[inOffset+6] & 0x01) == 0x01);
						break;
					case 6:
						channels = 4;
						lfeActivated = ((inData[inOffset+6] & 0x04) == 0x04);
						break;
					case 7:
						channels = 5;
						lfeActivated = ((inData[inOffset+6] & 0x01) == 0x01);
						break;
					default:
						isValid = false;
						break;
				}

				if (isValid) {
					if (lfeActivated) {
						channels++;
					}
				}
			}
		} else {
			isValid = false;
		}

		if (isValid) {
		  // The sample rate, and the number of samples per frame
		  sampleRate = AC3SampleRateTable[frmSizeCode];
		  // Every AC3 frame holds 6 blocks of 256 samples, at any sample rate or bit rate.
		  samplesPerFrame = 1536;
		}
	}

	/**
	 * Reset the parsed informations.
	 */
	public void reset() {

		isValid = false;
		layerType = 0;
		frameSize = 0;
		samplesPerFrame = 0;
		sampleRate = 0;
		bitRate = 0;
		mode = 0;
		channels = 0;
	  lfeActivated = false;
	}
}
