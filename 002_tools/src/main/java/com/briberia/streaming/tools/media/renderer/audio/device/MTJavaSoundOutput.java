package com.briberia.streaming.tools.media.renderer.audio.device;

import javax.media.format.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

/**
 * JavaSound playback renderer.
 */
public class MTJavaSoundOutput implements MTAudioOutput {
    private static final Logger log = Logger
    							.getLogger(MTJavaSoundOutput.class);
	static Mixer mixer = null;
	static Object initSync = new Object();
	
	protected SourceDataLine dataLine = null;
	protected FloatControl gc;
	protected BooleanControl mc;
	protected boolean paused = true;
	protected AudioFormat format;
	protected javax.sound.sampled.AudioFormat afmt;

	protected long timeStartMarker = 0;
	protected long timeStartSystem = 0;
	protected long lastTimeMarker = 0;

	
	public boolean initialize(AudioFormat format, int bufSize) {
		// Serialises line lookup and opening across all instances.
		synchronized (initSync) {
			this.afmt = convertFormat(format);
			Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, afmt, bufSize);
			// Cleared so a failed search leaves null and falls into off-line mode; initialize
			// returns true either way.
			dataLine = null;

			try {
				for (int i = 0; i < mixerInfo.length; i++) {
					Mixer mixer = AudioSystem.getMixer(mixerInfo[i]);
					if (mixer.isLineSupported(info)) {
						dataLine = (SourceDataLine)mixer.getLine(info);
						break;
					}
				}
			} catch (LineUnavailableException e) {
				log.warn("Cannot open audio device: " + e);
			}

		    try {
		        if( dataLine == null ) {
		        	log.warn("DataLine not supported: "+format);
					log.warn("AUDIO DEVICE IS USING OFF LINE MODE");
		        	return true;//off-line mode
		        } else {
		        	dataLine.addLineListener(dataLineListener);
		        	dataLine.open(afmt, bufSize);
		        }
		    } catch (Exception ex) {
				log.warn("Cannot open audio device: " + ex);
				log.warn("AUDIO DEVICE IS USING OFF LINE MODE");
				dataLine = null;
		    	return true;//off-line mode
		    }
		    // Reached only once a line has opened, so in off-line mode format stays null and the
		    // clock uses the system-time branch.
		    this.format = format;


			if (dataLine == null) {
				log.warn("JavaSound unsupported format: " + format);
				log.warn("AUDIO DEVICE IS USING OFF LINE MODE");					
				return true;//off-line mode
			} 
			
			try {
				// If gain is unsupported the exception skips the mute lookup as well; the gain and
				// mute accessors then do nothing.
				gc = (FloatControl) dataLine.getControl(FloatControl.Type.MASTER_GAIN);
				mc = (BooleanControl) dataLine.getControl(BooleanControl.Type.MUTE);
			} catch (Exception e1) {
				log.warn("JavaSound: No gain control");
			}
			return true;
		}
	}

	public void dispose() {
	    if( dataLine != null ) {
	    	// Closed before the listener is removed so the CLOSE event is still logged.
	    	dataLine.close();
	    	dataLine.removeLineListener(dataLineListener);
	    }
	    timeStartMarker = 0;
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		dispose();
	}
	
	public void pause() {
		if( dataLine != null ) dataLine.stop();
		paused = true;
	    // Clearing the marker makes the clock re-anchor on the first tick after resume.
	    timeStartMarker = 0;
	}

	public void resume() {
		if( dataLine != null )dataLine.start();
		paused = false;
	}

	public void drain() {
		if(dataLine != null) dataLine.drain();
	}

	public void flush() {
		if(dataLine != null) dataLine.flush();		
	}

	public AudioFormat getFormat() {
		return format;
	}

	/**
	 * Use the AudioDevice time as the master clock.
	 * However accuracy is only microseconds.
	 */
	private long realTimeClockStartTicks = 0;
	private final long realTimeClockStartDelay = 10; // counts before timestart marker kicks in
	public long getMediaNanoseconds() {
		if( dataLine != null && format != null ) {
			// This is the time according to first order clock in it's frame of reference
			long timeNow = System.nanoTime();
			// Time according to media clock
			long mediaTime = dataLine.getMicrosecondPosition();
			mediaTime*=1000;// convert to nanoseconds
			long mediaTimeFinal = mediaTime;
			if( mediaTime > 0 ) {
				realTimeClockStartTicks++;//count starting calls
				// The first realTimeClockStartDelay calls with a positive device position return
				// that position unchanged; only after them does the clock anchor and switch to
				// System.nanoTime extrapolation.
				if( realTimeClockStartTicks > realTimeClockStartDelay ) {
					if( timeStartMarker == 0 ) {
						// first tick; set marker to initial audio timestamp
						timeStartMarker = mediaTime;
						timeStartSystem = timeNow;
					} else {
						// running system time marker
						long diff = timeNow - timeStartSystem;
						mediaTimeFinal = timeStartMarker + diff;

						// adjust the timer if the audio device jumps
						if (lastTimeMarker != mediaTime){
							// Adjust our frame of reference to match the media frame of reference
							long adjustment = getTimeAdjustment(mediaTime,mediaTimeFinal);
							timeStartSystem += adjustment;
							mediaTimeFinal -= adjustment;
						}
					}
					if (realTimeClockStartTicks % 1000 == 0){
						double currentDiffInMs = (mediaTimeFinal-mediaTime)/1000000.0;
						log.debug("MTJavaSoundOutput: mediaTime = "+mediaTimeFinal+", ref = "+mediaTime+", drift = "+currentDiffInMs);
					}
				}
			}
			lastTimeMarker = mediaTime;
			return mediaTimeFinal;
		}
		else {
			// Reference frame audio not initialized
			// This is the time according to first order clock in it's frame of reference
			long timeNow = System.nanoTime();
			// Shares the tick counter with the device branch. Returns 0 for the first ten calls,
			// anchors on the eleventh, and reports elapsed nanoseconds after that.
			realTimeClockStartTicks++;//count starting calls
			if( realTimeClockStartTicks > realTimeClockStartDelay ) {
				if (timeStartSystem != 0){
					long diff = timeNow - timeStartSystem;
					return diff;
				}
				else {
					timeStartSystem = timeNow;
				}
			}
			
			return 0;
		}
	}
	
	//Clock skew tackling
	private boolean first_time = true;
	private long delay_estimate;
	private long active_delay;
	private long SKEW_THRESHOLD = 30000000L; // 30ms
	/**
	 * Smooths the gap between device time and extrapolated time as an exponential average weighted
	 * 31/32 old, 1/32 new. If it drifts more than SKEW_THRESHOLD from the delay captured at
	 * seeding, the returned adjustment is reference minus system time negated, so subtracting it moves
	 * extrapolated time onto device time, and the next call re-seeds.
	 */
	private long getTimeAdjustment(long in_referenceTime, long in_systemTime){
		long adjustment = 0L;
		long d_n = in_referenceTime - in_systemTime;
		if (first_time){
			first_time = false;
			delay_estimate = d_n;
			active_delay = d_n;
		}
		else {
			// A steady 40 ms gap from a zero start moves the estimate by only 1.25 ms on this
			// call, so short jitter never crosses the 30 ms threshold.
			delay_estimate = (31*delay_estimate + d_n )/32; 
		}
		if ((active_delay-delay_estimate) > SKEW_THRESHOLD){
			adjustment = in_systemTime - in_referenceTime;
			double currentDiffInMs = (in_systemTime-in_referenceTime)/1000000.0;
			log.info("MTJavaSoundOutput: CLOCK ADJUSTMENT = "+adjustment+", ref ="+in_referenceTime+", system = "+in_systemTime+", drift = "+currentDiffInMs+" ms");
			first_time = true;
		}
		if ((active_delay-delay_estimate) < -SKEW_THRESHOLD){
			adjustment = in_systemTime - in_referenceTime;
			double currentDiffInMs = (in_systemTime-in_referenceTime)/1000000.0;
			log.info("MTJavaSoundOutput: CLOCK ADJUSTMENT = "+adjustment+", ref ="+in_referenceTime+", system = "+in_systemTime+", drift = "+currentDiffInMs+" ms");
			first_time = true;
		}
		return adjustment;
	}
	public void setGain(double g) {
		// The gain control's level runs up to about +8 dB, above the line's maximum (+6 dB on
		// JavaSound lines), so the value is capped there instead of throwing.
		if( gc != null ) gc.setValue(Math.min(gc.getMaximum(), (float)g));
	}

	public double getGain() {
   		return gc != null ? gc.getValue() : 0;
	}

	public void setMute(boolean m) {
		if( mc != null ) mc.setValue(m);		
	}

	public boolean getMute() {
   		return mc != null ? mc.getValue() : false;
	}

	public float setRate(float r) {
		return 1.0f;
	}

	public float getRate() {
		return 1.0f;
	}

	public int bufferAvailable() {
		if(dataLine != null )
			return dataLine.available();
		else
			return 0;
	}
	
	public int write(byte[] data, int off, int len) {
		if( dataLine != null ) return dataLine.write(data, off, len);
		// In off-line mode all bytes are reported as written, so callers keep streaming.
		return len;
	}

	public static boolean isOpen() {
		Mixer mixer = AudioSystem.getMixer(null);
        Line [] lines = mixer.getSourceLines();
        return lines != null && lines.length > 0;
	}

	/**
	 * Mapper from javax.sound.sampled.AudioFormat to javax.media.format.AudioFormat
	 * for the JavaSound subsystem
	 */
	public static AudioFormat convertFormat(javax.sound.sampled.AudioFormat fmt) {
		
		javax.sound.sampled.AudioFormat.Encoding type = fmt.getEncoding();
		String encoding = null;
		if( type == javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED ||
			type == javax.sound.sampled.AudioFormat.Encoding.PCM_UNSIGNED ) {
			encoding = AudioFormat.LINEAR;
		} else if( type == javax.sound.sampled.AudioFormat.Encoding.ALAW ) {
			encoding = AudioFormat.ALAW;
		} else if( type == javax.sound.sampled.AudioFormat.Encoding.ULAW ) {
			encoding = AudioFormat.ULAW;
		} else {
			encoding = null;
		}
		
		return
		new AudioFormat(
			encoding,
			fmt.getSampleRate(),
			fmt.getSampleSizeInBits(),
			fmt.getChannels(),
			fmt.isBigEndian() ? AudioFormat.BIG_ENDIAN : AudioFormat.LITTLE_ENDIAN,
			type == javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED ? AudioFormat.SIGNED : AudioFormat.UNSIGNED
	        );
	}

	/**
	 * Mapper from javax.media.format.AudioFormat to javax.sound.sampled.AudioFormat
	 * for the JavaSound subsystem
	 */
	public static javax.sound.sampled.AudioFormat convertFormat(AudioFormat fmt) {
	    return 
	    new javax.sound.sampled.AudioFormat(
	        fmt.getSampleRate() == -1.0d ? 8000.0f : (float)fmt.getSampleRate(),
	        fmt.getSampleSizeInBits() == -1 ? 16 : fmt.getSampleSizeInBits(),
	        fmt.getChannels() == -1 ? 1 : fmt.getChannels(),
	        fmt.getSigned() == AudioFormat.SIGNED,
	        fmt.getEndian() == AudioFormat.BIG_ENDIAN
	        );
	}
	private DataLineListener dataLineListener = new DataLineListener();
	private class DataLineListener implements LineListener{
		/* (non-Javadoc)
		 * @see javax.sound.sampled.LineListener#update(javax.sound.sampled.LineEvent)
		 */
		public void update(LineEvent event) {
			LineEvent.Type typeOfEvent = event.getType();
			if (typeOfEvent == LineEvent.Type.START){
				log.info("JavaSound: START EVENT");
			}
			else if (typeOfEvent == LineEvent.Type.STOP){
				log.info("JavaSound: STOP EVENT");
			}
			else if (typeOfEvent == LineEvent.Type.OPEN){
				log.info("JavaSound: OPEN EVENT");
			}
			else if (typeOfEvent == LineEvent.Type.CLOSE){
				log.info("JavaSound: CLOSE EVENT");
			}
		}
		
	}
}
