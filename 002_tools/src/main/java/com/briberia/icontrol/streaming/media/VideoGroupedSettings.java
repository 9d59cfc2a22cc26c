package com.briberia.icontrol.streaming.media;

import java.awt.Dimension;

/**
 * One video encoding setting offered by a capture device: the encoding, the input and output
 * sizes, a quality range and the frame rate.
 */
public class VideoGroupedSettings
{
	public String		encoding;
	public Dimension	inputSize;
	public Dimension	outputSize;
	public float		minQuality;
	public float		maxQuality;
	public float		frameRate;

	public VideoGroupedSettings(String encoding, Dimension inputSize, Dimension outputSize, float minQuality, float maxQuality, float frameRate)
	{
		this.encoding = encoding;
		this.inputSize = inputSize;
		this.outputSize = outputSize;
		this.minQuality = minQuality;
		this.maxQuality = maxQuality;
		this.frameRate = frameRate;
	}

	public String toString()
	{
		return encoding + " " + inputSize.width + "x" + inputSize.height + " -> " + outputSize.width + "x" + outputSize.height + " @ " + frameRate;
	}
}
