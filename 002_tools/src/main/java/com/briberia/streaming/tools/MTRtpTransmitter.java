package com.briberia.streaming.tools;

/**
 * Sends a set of MTPushBufferStreams as RTP, one session per stream, and writes the SDP file that
 * describes them (see MTRtpHelper).
 */
public abstract class MTRtpTransmitter
{
	/**
	 * @param resName resource name, also the name of the SDP file
	 * @param streams the media streams to send
	 */
	public static MTRtpTransmitter newInstance(String resName, MTPushBufferStream[] streams)
	{
		return new MTRtpTransmitterImpl(resName, streams);
	}

	/**
	 * Same, with an aspect ratio written to the SDP file as an <tt>a=scaling</tt> line.
	 */
	public static MTRtpTransmitter newInstance(String resName, MTPushBufferStream[] streams, double aspectRatio)
	{
		return new MTRtpTransmitterImpl(resName, streams, aspectRatio);
	}

	public abstract void init() throws Exception;

	public abstract void start() throws Exception;

	public abstract void stop() throws Exception;

	public abstract void reset() throws Exception;

	public abstract void dispose() throws Exception;
}
