package com.briberia.streaming.tools.media.renderer.video.mtanalogscope;

import com.briberia.streaming.tools.media.util.scope.SourceInfo;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * NTSC VectorScope Calculator.
 * This filter is used to extract R-Y and B-Y components from an analog TV CVBS signal.
 *
 * IMPORTANT: VectorScope calculator works on the assumption that the signal is not interlaced,
 * otherwise interference appears between the 2 fields of the same target raster line
 * To process an interlaced signal with a vectorscope it's necessary to split it in 2 frames
 * (each one composed by only one field, so with half of video lines) and then to treat them as
 * separate images.
 *
 * Note : the width x height processed by this filter have to be the same as in analog TV.
 */
public class NTSCVectorScopeCalculator implements VectorScopeCalculator {
	
	private static final Logger log = Logger.getLogger(NTSCVectorScopeCalculator.class);
	//Bandpass Filter
    private static final int coef_BPF_length = 12;
    /**
     * The band-pass reads 23 taps centred on i+11 and the low-pass 19 taps centred on i+9, so 11
     * and 9 pad samples are needed per side.
     */
    private static final int padding_BPF = coef_BPF_length-1;
    //Extraction LowPass Filter
    private static final int coef_LPF_length = 10;
    private static final int padding_LPF = coef_LPF_length-1;
    /**
	 * ctr
	 */
	public NTSCVectorScopeCalculator() {
		// Only the ratio matters here: 227.5 subcarrier cycles per 858 samples is about 1.666 rad
		// of phase per sample.
		this(0, 227.5, 858);
	}
    /**
	 * ctr
	 * @param phaseshift_deg
	 * @param fSubcarrier
	 * @param fSampling
	 */
	public NTSCVectorScopeCalculator(double phaseshift_deg, double fSubcarrier, double fSampling) {
		// buf_OUTPUT holds 900 pairs, so calculateVectorScope accepts datalen from 1 to 900.
		createBuffers(900);
    	// The phase is taken in radians. Every calculateVectorScope call reselects the table for
    	// the estimated burst angle.
    	createNTSCSubcarrier(phaseshift_deg, fSubcarrier, fSampling);
    	this.aBurstAngleEstimator = new BurstAngleEstimator(fSubcarrier, fSampling, 111);
    	this.fSubcarrier = fSubcarrier;
    	this.fSampling = fSampling;
	}
	/** dispose */
	public void dispose() {
		this.buf_INTERNAL_1 = null;
		this.buf_INTERNAL_2 = null;
		this.buf_OUTPUT = null;
	}
	/**
	 * 
	 * @param sourceInfo
	 * @param waveform
	 * @param datalen
	 * @return vectorScope
	 */
	public int[] calculateVectorScope(SourceInfo sourceInfo, int[] waveform, int datalen) {
		// The returned array is buf_OUTPUT. It is overwritten by the next call and is null after
		// dispose, so calls on one instance must not overlap.
		if (waveform == null || waveform.length < datalen) {
			throw new IllegalArgumentException("Waveform datalen < datalen");
		}
		//Copy WAVEFORM in buf_INTERNAL_1
		System.arraycopy(waveform, 0, buf_INTERNAL_1, padding_BPF, datalen);
		//"Zero-padding" before and after with constants to remove non linear effects at the begin/end of chain processing
		fillPaddedZones(buf_INTERNAL_1, padding_BPF, waveform[0], waveform[datalen-1], datalen);
		//Band-Pass filter:
		for (int i = 0; i < datalen; i++) {
		    // Output i lines up with sample i, which was copied to index i+11. The coefficients
		    // sum to 2, so a flat level c leaves only 2c. The worst-case gain of 1206 keeps the
		    // following product within int for samples up to about 1700.
		    buf_INTERNAL_2[i] =-3*(buf_INTERNAL_1[i]+buf_INTERNAL_1[i+22]) +5*(buf_INTERNAL_1[i+1]+buf_INTERNAL_1[i+21]) +2*(buf_INTERNAL_1[i+2]+buf_INTERNAL_1[i+20]) +3*(buf_INTERNAL_1[i+3]+buf_INTERNAL_1[i+19]) +9*(buf_INTERNAL_1[i+4]+buf_INTERNAL_1[i+18]) +-45*(buf_INTERNAL_1[i+5]+buf_INTERNAL_1[i+17]) +-27*(buf_INTERNAL_1[i+6]+buf_INTERNAL_1[i+16]) +126*(buf_INTERNAL_1[i+7]+buf_INTERNAL_1[i+15]) +33*(buf_INTERNAL_1[i+8]+buf_INTERNAL_1[i+14]) +-211*(buf_INTERNAL_1[i+9]+buf_INTERNAL_1[i+13]) +-15*(buf_INTERNAL_1[i+10]+buf_INTERNAL_1[i+12]) +248*buf_INTERNAL_1[i+11];
		}
		//Extract SubCarrier Burst Phase
		double angle = aBurstAngleEstimator.estimateBurstAngle(buf_INTERNAL_2);

		//Create SUBC (in case of angle has changed)
		createNTSCSubcarrier(angle, fSubcarrier, fSampling);
		//SIN extraction with product and then scale to mantain correct amplitude
		for (int i = 0; i < datalen; i++) {
    	    // Table entry i is the subcarrier phase at sample i. The waveform copy is no longer
    	    // needed, so products go into buf_INTERNAL_1 from index 9, which leaves room for the
    	    // low-pass padding.
    	    buf_INTERNAL_1[i+9] = (buf_INTERNAL_2[i]*sin_Fsc[i])>>20;//reduce to starting level
    	}
    	//"Zero-padding" before and after with constants to remove non linear effects at the begin/end of chain processing
    	fillPaddedZones(buf_INTERNAL_1, padding_LPF, buf_INTERNAL_1[9], buf_INTERNAL_1[9+datalen-1], datalen);
		//Extraction LowPass filter and then scale to mantain correct amplitude
		for (int i = 0; i < datalen; i++) {
    	    // The coefficients sum to 1023, so a flat input c gives 1023c>>7, about 8c. Even
    	    // entries take the sine result and odd entries the cosine result.
    	    buf_OUTPUT[2*i] = (2*(buf_INTERNAL_1[i]+buf_INTERNAL_1[i+18]) +0*(buf_INTERNAL_1[i+1]+buf_INTERNAL_1[i+17]) +-10*(buf_INTERNAL_1[i+2]+buf_INTERNAL_1[i+16]) +-23*(buf_INTERNAL_1[i+3]+buf_INTERNAL_1[i+15]) +-26*(buf_INTERNAL_1[i+4]+buf_INTERNAL_1[i+14]) +0*(buf_INTERNAL_1[i+5]+buf_INTERNAL_1[i+13]) +63*(buf_INTERNAL_1[i+6]+buf_INTERNAL_1[i+12]) +150*(buf_INTERNAL_1[i+7]+buf_INTERNAL_1[i+11]) +227*(buf_INTERNAL_1[i+8]+buf_INTERNAL_1[i+10]) +257*buf_INTERNAL_1[i+9])>>7;
		}

		//COS extraction with product and then scale to mantain correct amplitude
		for (int i = 0; i < datalen; i++) {
    	    // This must run after the sine low-pass, because it overwrites the region that filter
    	    // read.
    	    buf_INTERNAL_1[i+9] = (buf_INTERNAL_2[i]*cos_Fsc[i])>>20;//reduce to starting level
    	}
    	//"Zero-padding" before and after with constants to remove non linear effects at the begin/end of chain processing
    	fillPaddedZones(buf_INTERNAL_1, padding_LPF, buf_INTERNAL_1[9], buf_INTERNAL_1[9+datalen-1], datalen);
		//Extraction LowPass filter and then scale to mantain correct amplitude
		for (int i = 0; i < datalen; i++) {
    	    buf_OUTPUT[2*i+1] = (2*(buf_INTERNAL_1[i]+buf_INTERNAL_1[i+18]) +0*(buf_INTERNAL_1[i+1]+buf_INTERNAL_1[i+17]) +-10*(buf_INTERNAL_1[i+2]+buf_INTERNAL_1[i+16]) +-23*(buf_INTERNAL_1[i+3]+buf_INTERNAL_1[i+15]) +-26*(buf_INTERNAL_1[i+4]+buf_INTERNAL_1[i+14]) +0*(buf_INTERNAL_1[i+5]+buf_INTERNAL_1[i+13]) +63*(buf_INTERNAL_1[i+6]+buf_INTERNAL_1[i+12]) +150*(buf_INTERNAL_1[i+7]+buf_INTERNAL_1[i+11]) +227*(buf_INTERNAL_1[i+8]+buf_INTERNAL_1[i+10]) +257*buf_INTERNAL_1[i+9])>>7;
		}
		return buf_OUTPUT;
	}
	
	
	private void createBuffers(int datalen) {
		if (datalen < 1 || datalen > MAX_DATA_LEN-2*Math.max(padding_BPF,padding_LPF)) {
			throw new IllegalArgumentException("Data length must be within 1 and "+MAX_DATA_LEN);
		}
		this.buf_INTERNAL_1 = new int[MAX_DATA_LEN];
	    this.buf_INTERNAL_2 = new int[MAX_DATA_LEN];
	    this.buf_OUTPUT = new int[2*datalen];
	}
		/////////////////////////////////////////////////////////////////////////////////////////////
		//	Manage SUBCARRIER assignment in order to avoid inutile re-calculation, when 			//
		//	phase returned by BurstAngleEstimator doesn't change anything.			 				//
		/////////////////////////////////////////////////////////////////////////////////////////////
	static Double getSC_HM_key(double phaseshift) {
		// The key is in whole degrees. 0.5 rad is 28.6 degrees, so every angle in [28,29) shares
		// one table. Keys are not wrapped, so -10 and 350 degrees are separate entries.
		return new Double(Math.floor(Math.toDegrees(phaseshift)));
	}
	static class SC_HM_Entry {
		double phaseshift;
		int[] sin_Fsc;
		int[] cos_Fsc;
		public SC_HM_Entry(double phaseshift_degree, int[] sin, int[] cos) {
			this.phaseshift = phaseshift_degree;
			this.sin_Fsc = sin;
			this.cos_Fsc = cos;
		}
	}
	private void createNTSCSubcarrier(double phaseshift, double fSubcarrier, double fSampling) {
        final Double dbl = getSC_HM_key(phaseshift);
        final String key = dbl + "/" + fSubcarrier + "/" + fSampling;
        // The map is static and keyed by phase and frequencies, so its tables are shared by every
        // instance of this class with the same frequencies. They are only ever read.
        synchronized (hm_subcarriers) {
        	SC_HM_Entry entry = (SC_HM_Entry) hm_subcarriers.get(key);
            if (entry != null) {//Reuse it!
                this.sin_Fsc = entry.sin_Fsc;
                this.cos_Fsc = entry.cos_Fsc;
                return;//exit!
            }
		}
        // The table is built without holding the lock, so two threads may build the same key; the
        // later put wins.
        final double TWO_PI = 2 * Math.PI;
        final double delta_phi = TWO_PI * fSubcarrier / fSampling;
    	double phi = phaseshift;
        this.sin_Fsc = new int[MAX_DATA_LEN];
		this.cos_Fsc = new int[MAX_DATA_LEN];
		for (int i = 0; i < MAX_DATA_LEN; i++) {
			// Entries have amplitude 1024 and are truncated toward zero.
			this.sin_Fsc[i] = (int) (Math.sin(phi)*MAX_DATA_LEN);
			this.cos_Fsc[i] = (int) (Math.cos(phi)*MAX_DATA_LEN);
			phi += delta_phi;
			if (phi > TWO_PI) {
				phi -= TWO_PI;
			}
		}
		log.debug("[createNTSCSubcarrier] New subcarrier phaseshift at "+dbl+" degree");
		synchronized (hm_subcarriers) {
			hm_subcarriers.put(key, new SC_HM_Entry(phaseshift, sin_Fsc, cos_Fsc));
		}
    }
	/**
	 * "Zero-padding" before and after with constants to remove non linear effects at the begin/end of chain processing.
	 * @param buffer
	 * @param padding
	 * @param fillFront
	 * @param fillBack
	 * @param datalen
	 */
	private static void fillPaddedZones(int[] buffer, int padding, int fillFront, int fillBack, int datalen) {
		// buffer needs 2*padding+datalen entries. For example, padding 11 with datalen 900 fills
		// 0..10 and 911..921 around the data in 11..910. Edge values are repeated so the filter
		// sees no step at the ends.
		for (int i = 0; i < padding; i++) {
			buffer[i] = fillFront;
		}
		for (int i = 0; i < padding; i++) {
			buffer[padding+i+datalen] = fillBack;
		}
	}
	/** Size of the internal buffers and subcarrier tables */
	private final int MAX_DATA_LEN = 1024;
	
	private static HashMap hm_subcarriers = new HashMap();
	
	private BurstAngleEstimator aBurstAngleEstimator;
	
	private double fSubcarrier;
	private double fSampling;
	
	private int[] sin_Fsc;
	private int[] cos_Fsc;
	
	private int[] buf_INTERNAL_1;
	private int[] buf_INTERNAL_2;
	private int[] buf_OUTPUT;
}
