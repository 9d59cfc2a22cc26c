package com.briberia.icontrol.streaming.media;

/**
 * One audio encoding setting offered by a capture device: the encoding, the sample layout, the
 * bit rate in kbit/s and the frame size in bytes (-1 when not specified).
 */
public class AudioGroupedSettings
{
	public String	encoding;
	public int		sampleRate;
	public int		sampleSizeInBits;
	public int		channels;
	public float	kbps;
	public int		frameSize;

	public AudioGroupedSettings(String encoding, int sampleRate, int sampleSizeInBits, int channels, float kbps, int frameSize)
	{
		this.encoding = encoding;
		this.sampleRate = sampleRate;
		this.sampleSizeInBits = sampleSizeInBits;
		this.channels = channels;
		this.kbps = kbps;
		this.frameSize = frameSize;
	}

	public String toString()
	{
		return encoding + " " + sampleRate + "Hz " + sampleSizeInBits + "bit " + channels + "ch " + kbps + "kbps";
	}
}
