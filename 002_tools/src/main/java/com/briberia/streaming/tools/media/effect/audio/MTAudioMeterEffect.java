/*
 * A JMF Effect that passes linear audio through unchanged while feeding each processed buffer to
 * an AlmCalculator, whose results are drawn by a video renderer. process hands the input data to
 * the output buffer and, unless paused, passes that output to an AlmDataConnector; the connector
 * registers with the calculator and forwards each result to the renderer. The control adapter lets
 * a client fetch or replace the renderer and start or stop metering. The paused flag and the
 * renderer are fields of the effect, so every adapter and the connector share them. The connector
 * is made on the first unpaused buffer and released by close.
 */
package com.briberia.streaming.tools.media.effect.audio;

import com.briberia.streaming.tools.MTRawDataConsumer;
import com.briberia.streaming.tools.media.controls.MTAudioMeterEffectControl;
import com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl;
import com.briberia.streaming.tools.media.renderer.video.MTAudioMeterDataRenderer;
import com.briberia.streaming.tools.media.util.AlmCalculator;

import java.awt.Component;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Effect;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.renderer.VideoRenderer;

import org.apache.log4j.Logger;

public class MTAudioMeterEffect implements Effect {

	public MTAudioMeterEffect() {
	}

	class AudioMeterEffectAdapter implements MTAudioMeterEffectControl {
		/**
		 * A renderer must accept this format in setInputFormat to be attached.
		 */
		VideoFormat almDataFormat = new VideoFormat(
				"mtralm");

		public Format getAudioMeterDataFormat() {
			return almDataFormat;
		}

		public VideoRenderer getAudioMeterRenderer() {
			// A default renderer is made on first request. If it has a control, that control is
			// used to turn off the overload counter and labels and to set meter size 2.
			if (myAlmRenderer == null) {
				myAlmRenderer = new MTAudioMeterDataRenderer();
				MTAudioMeterRendererControl ctrl = (MTAudioMeterRendererControl) 
					(myAlmRenderer.getControl("com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl"));
				if (ctrl != null) {
					ctrl.setEnableOverloadCounter(false);
					ctrl.setEnableLabels(false);
					ctrl.setMeterSize(2);
				}
			}
			return myAlmRenderer;
		}

		public Component getControlComponent() {
			return null;
		}

		public void setAudioMeterRenderer(VideoRenderer ar) {
			// A renderer that rejects the meter data format is not kept, and metering then pauses;
			// it resumes as soon as a renderer is accepted.
			if (ar.setInputFormat(getAudioMeterDataFormat()) == null) {
				myAlmRenderer = null;
			} else {
				myAlmRenderer = ar;
			}
			if (myAlmRenderer == null) {
				this.stop();
			} else {
				this.start();
			}
		}

		/**
		 * These only flip the effect's paused flag; audio keeps flowing through process either
		 * way.
		 */
		public void start() {
			paused = false;
		}

		public void stop() {
			paused = true;
		}
	}

	class AlmDataConnector implements MTRawDataConsumer {
		Buffer buffer = new Buffer();

		AlmCalculator almCalculator = new AlmCalculator();

		/**
		 * Registering here makes the calculator call updateData with each result.
		 */
		public AlmDataConnector() {
			almCalculator.addConsumer(this);
		}

		public void close() {
			almCalculator.removeConsumer(this);
		}

		public void processData(Buffer aBuffer) {
			almCalculator.processData(aBuffer);
		}

		public void updateData(byte[] data, int offset, int length) {
			if (myAlmRenderer == null) {
				return;
			}
			// One Buffer is reused for every result and points at the calculator's array without
			// copying it; results are dropped while no renderer is set.
			buffer.setData(data);
			buffer.setOffset(offset);
			buffer.setLength(length);
			myAlmRenderer.process(buffer);
		}
	}

	private static final Logger log = Logger
			.getLogger(com.briberia.streaming.tools.media.effect.audio.MTAudioMeterEffect.class);
	
	static String PLUGIN_NAME = "Miranda AudioMeter Effect";

	private Format supportedInputFormats[];

	private Format supportedOutputFormats[];

	private AudioFormat inFormat, outFormat;

	private AlmDataConnector myAlmDataConnector;

	private boolean paused = false;

	private VideoRenderer myAlmRenderer;

	{
		supportedInputFormats = new AudioFormat[] { new AudioFormat(
				AudioFormat.LINEAR) };
		supportedOutputFormats = new AudioFormat[] { new AudioFormat(
				AudioFormat.LINEAR) };
	}

	public Object getControl(String controlType) {
		try {
			// The name is resolved as a class, and the first control that is an instance of it is
			// returned; an unknown class name makes forName throw, which yields null.
			Class cls = Class.forName(controlType);
			Object cs[] = this.getControls();
			for (int i = 0; i < cs.length; i++) {
				if (cls.isInstance(cs[i]))
					return cs[i];
			}
			return null;
		} catch (Exception e) { // no such controlType or such control
			return null;
		}
	}

	public Object[] getControls() {
		// A new adapter is made on each call, but its state lives in the effect, so any adapter
		// controls the same meter.
		return new Control[] { new AudioMeterEffectAdapter() };
	}

	public String getName() {
		return PLUGIN_NAME;
	}

	public Format[] getSupportedInputFormats() {
		return supportedInputFormats;
	}

	public Format[] getSupportedOutputFormats(Format in) {
		// A null input asks for every possible output, so the full list is returned.
		if ((in == null) || matches(in, supportedInputFormats)) {
			return supportedOutputFormats;
		} else {
			return new Format[0];
		}
	}

	public void open() throws ResourceUnavailableException {
		// Opening clears the paused flag, so metering that was stopped runs again after open.
		paused = false;
	}

	public void close() {
		// Unregistering drops the calculator's link; a later unpaused process call makes a fresh
		// connector.
		if (myAlmDataConnector != null) {
			myAlmDataConnector.close();
			myAlmDataConnector = null;
		}
	}

	public void reset() {
	}

	public int process(Buffer inBuffer, Buffer outBuffer) {
		// End of media is passed on as an empty buffer carrying the EOM flag and the output
		// format. A discarded buffer is handled the same way with the discard flag, but is
		// reported as output not filled.
		if (inBuffer.isEOM()) {
			outBuffer.setLength(0);
			outBuffer.setFormat(outFormat);
			outBuffer.setEOM(true);
			return BUFFER_PROCESSED_OK;
		}
		if (inBuffer.isDiscard()) {
			outBuffer.setLength(0);
			outBuffer.setFormat(outFormat);
			outBuffer.setDiscard(true);
			return OUTPUT_BUFFER_NOT_FILLED;
		}
		// swap data rather than copying it
		Object data = outBuffer.getData();
		// The output takes the input's array and metadata while the input gets the output's old
		// array, so the samples move without being copied.
		outBuffer.setData(inBuffer.getData());
		outBuffer.setFormat(inBuffer.getFormat());
		outBuffer.setFlags(inBuffer.getFlags());
		outBuffer.setLength(inBuffer.getLength());
		outBuffer.setOffset(inBuffer.getOffset());
		// put the buffer's data back
		inBuffer.setData(data);

		if (!paused) {
			if (myAlmDataConnector == null) {
				myAlmDataConnector = new AlmDataConnector();
			}
			// The meter reads the output buffer, which now holds this call's audio.
			myAlmDataConnector.processData(outBuffer);
		}
		return BUFFER_PROCESSED_OK;
	}

	/** Utility */
	public static boolean matches(Format input, Format supported[]) {
		for (int i = 0; i < supported.length; i++) {
			if (input.matches(supported[i]))
				return true;
		}
		return false;
	}

	public Format setInputFormat(Format format) {
		log.debug("setInputFormat - " + format);

		if (!matches(format, supportedInputFormats))
			return null;
		inFormat = (AudioFormat) format;
		// The output format is always the input format, since the samples pass through unchanged.
		outFormat = inFormat;
		return format;
	}

	public Format setOutputFormat(Format format) {
		log.debug("setOutputFormat - " + format);

		// Before an input format is set, any linear format is echoed back. Afterwards the request
		// must match the input, and the input format is returned rather than the requested one.
		if (inFormat == null) {
			// Input format is not set yet.
			if (!matches(format, supportedOutputFormats))
				return null;
			return format;
		} else {
			if (!inFormat.matches(format))
				return null;
		}
		return outFormat;
	}
}
