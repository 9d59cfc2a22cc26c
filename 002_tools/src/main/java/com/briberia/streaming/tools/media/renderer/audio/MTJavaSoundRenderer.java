package com.briberia.streaming.tools.media.renderer.audio;

import com.briberia.streaming.tools.media.codec.MTAVDelayControl;
import com.briberia.streaming.tools.media.renderer.audio.device.MTJavaSoundOutput;

import java.awt.Component;

import javax.media.Buffer;
import javax.media.Clock;
import javax.media.Format;
import javax.media.Renderer;
import javax.media.ResourceUnavailableException;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

import com.sun.media.controls.GainControlAdapter;

/**
 * Renderer of linear audio that queues the buffers in an MTAudioRenderThread playing on a
 * JavaSound line (MTJavaSoundOutput, which runs off-line on the system clock when no line can be
 * had). Buffers without a duration get one from their length. The clock is the timestamp of the
 * buffer being heard plus the A/V delay.
 */
public class MTJavaSoundRenderer implements Renderer, Clock {

	private static final Logger log = Logger.getLogger(MTJavaSoundRenderer.class);

	private static final String PLUGIN_NAME = "MT JavaSound Renderer";

	private Format[] supportedInputFormats = new Format[] {
			new AudioFormat(AudioFormat.LINEAR, Format.NOT_SPECIFIED, 16, Format.NOT_SPECIFIED,
					Format.NOT_SPECIFIED, AudioFormat.SIGNED),
			new AudioFormat(AudioFormat.LINEAR, Format.NOT_SPECIFIED, 8, Format.NOT_SPECIFIED) };

	private AudioFormat inputFormat;

	private MTJavaSoundOutput device;

	private MTAudioRenderThread renderThread;

	private long audioDelayInNano = 0;

	private GainControlAdapter gainControl = new GCA();

	private AVDelayControl delayControl = new AVDelayControl();

	private TimeBase timeBase = new TimeBase() {
		public Time getTime() {
			return new Time(getNanoseconds());
		}

		public long getNanoseconds() {
			return getMediaNanoseconds();
		}
	};

	public MTJavaSoundRenderer() {
	}

	public String getName() {
		return PLUGIN_NAME;
	}

	public Format[] getSupportedInputFormats() {
		return supportedInputFormats;
	}

	public Format setInputFormat(Format format) {
		for (int i = 0; i < supportedInputFormats.length; i++) {
			if (format.matches(supportedInputFormats[i])) {
				inputFormat = (AudioFormat) format;
				return format;
			}
		}
		return null;
	}

	/**
	 * Opens the device with about one second of buffer and starts the render thread.
	 */
	public synchronized void open() throws ResourceUnavailableException {
		if (inputFormat == null) {
			throw new ResourceUnavailableException("No input format");
		}
		if (renderThread != null) {
			return;
		}
		device = new MTJavaSoundOutput();
		if (!device.initialize(inputFormat, bytesPerSecond())) {
			device = null;
			throw new ResourceUnavailableException("Cannot open audio device for " + inputFormat);
		}
		device.setMute(gainControl.getMute());
		device.setGain(Math.max(-80, gainControl.getDB()));
		renderThread = new MTAudioRenderThread(device, inputFormat);
		renderThread.setAudioDelayInNano(audioDelayInNano);
		renderThread.start();
		log.debug("open - " + inputFormat);
	}

	public synchronized void close() {
		if (renderThread != null) {
			renderThread.cancel();
			renderThread = null;
		}
		if (device != null) {
			device.dispose();
			device = null;
		}
	}

	public void reset() {
	}

	public void start() {
	}

	public void stop() {
	}

	private int bytesPerSecond() {
		int bytes = (inputFormat.getSampleSizeInBits() + 7) / 8;
		int channels = inputFormat.getChannels() > 0 ? inputFormat.getChannels() : 1;
		return (int) (inputFormat.getSampleRate() * channels * bytes);
	}

	/**
	 * Queues a copy of the buffer for playback, with a duration from its length when it has none.
	 */
	public int process(Buffer buffer) {
		if (buffer.isEOM() || buffer.isDiscard() || buffer.getLength() <= 0) {
			return BUFFER_PROCESSED_OK;
		}
		MTAudioRenderThread thread = renderThread;
		if (thread == null) {
			return BUFFER_PROCESSED_FAILED;
		}
		// The thread queues a copy. The caller's duration is put back: JMF hands the same buffer
		// in again with the next slice of its data.
		long duration = buffer.getDuration();
		if (duration <= 0) {
			buffer.setDuration(buffer.getLength() * 1000000000L / bytesPerSecond());
		}
		thread.add(buffer);
		buffer.setDuration(duration);
		return BUFFER_PROCESSED_OK;
	}

	public Object[] getControls() {
		return new Object[] { gainControl, delayControl };
	}

	public Object getControl(String controlType) {
		try {
			Class cls = Class.forName(controlType);
			Object[] cs = getControls();
			for (int i = 0; i < cs.length; i++) {
				if (cls.isInstance(cs[i])) {
					return cs[i];
				}
			}
		} catch (Exception e) {
			// no such control type
		}
		return null;
	}

	/**** Clock: live media, the time is the position of the render thread ****/

	public void setTimeBase(TimeBase master) {
	}

	public TimeBase getTimeBase() {
		return timeBase;
	}

	public void syncStart(Time at) {
	}

	public void setStopTime(Time stopTime) {
	}

	public Time getStopTime() {
		return Clock.RESET;
	}

	public void setMediaTime(Time now) {
	}

	public Time getMediaTime() {
		return new Time(getMediaNanoseconds());
	}

	public long getMediaNanoseconds() {
		MTAudioRenderThread thread = renderThread;
		return thread != null ? thread.getPositionInNano() : 0;
	}

	public Time getSyncTime() {
		return getMediaTime();
	}

	public Time mapToTimeBase(Time t) {
		return t;
	}

	public float setRate(float factor) {
		return 1.0f;
	}

	public float getRate() {
		return 1.0f;
	}

	/**
	 * Gain and mute, passed on to the device.
	 */
	class GCA extends GainControlAdapter {

		GCA() {
			super(false);
		}

		public void setMute(boolean mute) {
			MTJavaSoundOutput dev = device;
			if (dev != null) {
				dev.setMute(mute);
			}
			super.setMute(mute);
		}

		public float setLevel(float level) {
			float l = super.setLevel(level);
			MTJavaSoundOutput dev = device;
			if (dev != null) {
				dev.setGain(Math.max(-80, getDB()));
			}
			return l;
		}
	}

	/**
	 * A/V delay: the audio clock is moved by the delay.
	 */
	class AVDelayControl implements MTAVDelayControl {

		private String preferenceKey;

		public void setPreferenceKey(String inKey) {
			preferenceKey = inKey;
		}

		public String getPreferenceKey() {
			return preferenceKey;
		}

		public void setAVDelayInMs(int inDelayInMs) {
			audioDelayInNano = inDelayInMs * 1000000L;
			MTAudioRenderThread thread = renderThread;
			if (thread != null) {
				thread.setAudioDelayInNano(audioDelayInNano);
			}
		}

		public int getAVDelayInMs() {
			return (int) (audioDelayInNano / 1000000L);
		}

		public Component getControlComponent() {
			return null;
		}
	}
}
