/*
 * Runs a standalone check of the RTP transmitter. It builds JPEG, MPEG audio, audio-meter and
 * analog-scope streams around one shared dummy producer, initialises a transmitter over them,
 * prints the SDP file it finds under the movies path, and then disposes the transmitter. The dummy
 * producer never calls updateData, so no media is pushed: the run covers only setup, the SDP file
 * and teardown.
 */
package com.briberia.streaming.tools;

import com.briberia.streaming.tools.media.MTRegisterTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.log4j.BasicConfigurator;

public class AAA_Tester_RtpTransmitter
{
	public static void main(String[] args)
	{
		// Gives log4j a console appender so that the streams' log output is visible.
		BasicConfigurator.configure();
		
		MTRegisterTask.doRegister();
		
		final String streamName = "AAA_Tester_RtpTransmitter";
		
		DummyRawDataProducer dummyProduer = new DummyRawDataProducer();
		MTPushBufferStream[] srcStreams = new MTPushBufferStream[4];
		srcStreams[0] = new MTJpegStream(dummyProduer);
		srcStreams[1] = new MTMpegAudioStream(dummyProduer);
		srcStreams[2] = new MTAudioMeterDataStream(dummyProduer);
		srcStreams[3] = new MTAnalogScopeStream(dummyProduer);
		
		MTRtpTransmitter transmitter = MTRtpTransmitter.newInstance(streamName, srcStreams);
		try
		{
			transmitter.init();
		}
		catch(Exception e)
		{
			// A failed init is only printed, and the run still goes on to the SDP dump and to
			// dispose.
			System.err.println("Exception during transmitter init: " + e);
		}
		
		// The folder MTRtpHelper wrote the SDP file to.
		String moviesPath = MTRtpHelper.getMoviesPath();
		
		// The expected name is the stream name plus ".sdp", here AAA_Tester_RtpTransmitter.sdp.
		File sdp = new File(moviesPath, streamName + ".sdp");
		if( sdp.canRead())
		{
			System.out.println("Dumping " + sdp + " ...");
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(sdp)));
				String str;
				while ((str = in.readLine()) != null)
				{
					System.out.println("> " + str);
				}
			    in.close();
			}
			catch(Exception e)
			{
				System.out.println("Exception reading from SDP file: " + e);
			}
		}
		else
		{
			System.out.println("Cannot find SDP file " + sdp + "!!");
		}
		
		try
		{
			transmitter.dispose();
		}
		catch(Exception e)
		{
			System.err.println("Exception during transmitter dipose: " + e);
		}
	}
	
	/**
	 * Keeps no consumers, reports every consumer as registered, and never delivers data.
	 */
	private static class DummyRawDataProducer implements MTRawDataProducer
	{
		public void addConsumer(MTRawDataConsumer mtrdc)
		{
			
		}
		public boolean isConsumer(MTRawDataConsumer mtrdc)
		{
			return true;
		}
		public void removeConsumer(MTRawDataConsumer mtrdc)
		{
			
		}
		
	}
}
