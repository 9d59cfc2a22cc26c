/*
 * Checks how two depacketizers handle formats: the mtralm Depacketizer picks its input by encoding
 * name whatever the case, and the AAC RTPDepacketizer builds its output from the input's sample
 * rate. The mtralm Depacketizer returns the input object it was given and lists no outputs for
 * other encodings, nor for an AudioFormat that carries its own encoding name. The AAC
 * RTPDepacketizer rejects outputs at a different rate and finds its control by class name.
 */
package com.briberia.streaming.tools.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

import org.junit.Test;

import com.briberia.streaming.tools.media.codec.audio.aac.RTPDepacketizer;
import com.briberia.streaming.tools.media.codec.video.mtralm.Depacketizer;

public class MTCodecTest
{
	@Test
	public void inputIsMatchedWithoutCaseAndKeptAsGiven()
	{
		Depacketizer d = new Depacketizer();
		assertEquals(0, d.getSupportedOutputFormats(new VideoFormat("H264/RTP")).length);
		// The same encoding name as an AudioFormat gives no outputs, so the Format type is checked
		// as well as the name.
		assertEquals(0, d.getSupportedOutputFormats(new AudioFormat("MTRALM/RTP")).length);
		assertNull(d.setInputFormat(new VideoFormat("H264/RTP")));
		VideoFormat in = new VideoFormat("MTRALM/RTP");
		assertSame(in, d.setInputFormat(in));
		Format[] outs = d.getSupportedOutputFormats(in);
		assertEquals(1, outs.length);
		assertEquals("mtralm", outs[0].getEncoding());
		// A null input still lists the single default output.
		assertEquals(1, d.getSupportedOutputFormats(null).length);
	}

	@Test
	public void outputFollowsTheInputRateAndControlsAreFoundByName()
	{
		RTPDepacketizer d = new RTPDepacketizer();
		AudioFormat in = new AudioFormat("mpeg4-generic/rtp", 44100, 16, 2);
		assertSame(in, d.setInputFormat(in));
		Format[] outs = d.getSupportedOutputFormats(in);
		assertEquals(44100.0, ((AudioFormat)outs[0]).getSampleRate(), 0);
		// Rejected because its 48000 Hz rate differs from the 44100 Hz input.
		assertNull(d.setOutputFormat(new AudioFormat("MPEG4-GENERIC", 48000, 16, 2)));
		assertSame(outs[0], d.setOutputFormat(outs[0]));
		assertTrue(d.getControl(MTCodecControl.class.getName()) instanceof MTCodecControl);
		assertNull(d.getControl("no.such.Control"));
	}
}
