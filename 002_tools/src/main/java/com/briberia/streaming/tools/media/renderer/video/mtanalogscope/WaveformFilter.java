/*
 * Removes the DC offset from an integer sample waveform and, depending on the selected option,
 * applies one of several symmetric FIR filters scaled by 1024. setFilterOption installs one inner
 * filter object, and process checks the buffers and then hands them to it. Every inner filter
 * shares this instance's scratch buffer, and the luma and flat filters also share its zero-level
 * field. Two overlapping process calls on one instance would therefore overwrite each other's
 * intermediate data. The constructor allocates the scratch buffer before any filter can run.
 */
package com.briberia.streaming.tools.media.renderer.video.mtanalogscope;

public class WaveformFilter {

    /**
     * Option codes for setFilterOption and getFilterOption. Any value not listed here selects the
     * flat filter, so getFilterOption then reports 0.
     */
    public static final int FILTER_FLAT = 0; // removes DC component
    public static final int FILTER_CHROMA_NTSC = 1;
    public static final int FILTER_LUMA_NTSC_PAL = 2;
    public static final int FILTER_CHROMA_PAL = 3;
    public static final int FILTER_CHROMA_NTSC_NARROW = 4;
    public static final int FILTER_LUMA_NTSC_NARROW = 5;
    /**
     * Read once by createBuffers during construction, so the scratch buffer holds 900 + 2*11 = 922
     * ints, and process rejects longer data.
     */
    private int maxdatalen = 900; // default value
    
    /**
     * createBuffers must run first because every non-flat filter writes into buf_INTERNAL_1.
     * Without a call to setFilterOption, the flat filter is the default.
     */
    public WaveformFilter() {
        createBuffers();
        setFilterOption(FILTER_FLAT);
    }
    
    @Override
    public String toString() {
        if ( filter == null )
            return "None";
        return filter.toString();
    }
    
    /**
     * Beyond these checks, buf_INPUT must hold at least 130 elements when the flat or luma filters
     * read the zero-level window. The chroma filters read buf_INPUT[datalen-1], so they need
     * datalen of at least 1.
     */
    public void process( int[] buf_INPUT, int[] buf_OUTPUT, int datalen ) {
        if ( buf_INPUT == null || buf_OUTPUT == null )
            throw new IllegalArgumentException("Input and output buffers cannot be NULL");
        if ( buf_INPUT.length < datalen || buf_OUTPUT.length < datalen )
            throw new IllegalArgumentException("Input or output buffers have insufficient length");
        // A datalen equal to maxdatalen passes, and the 922-int buffer still fits the widest
        // padding: 11 + 900 + 11.
        if ( datalen > maxdatalen )
            throw new IllegalArgumentException("Input datalen ("+datalen+") must be smaller than " + maxdatalen);
        if ( filter == null )
            return;
        filter.process(buf_INPUT, buf_OUTPUT, datalen);
    }
    
    /**
     * Lays out the buffer as [padding | datalen samples | padding]. Both pad regions repeat the
     * edge values so the filter sees the edge value continued rather than zeros. Example: padding
     * 6 and datalen 900 fill indices 0..5 and 906..911.
     */
    private void fillPaddedBuffer( int[] buf, int datalen, int padding, int fillFront, int fillBack) {
        for ( int i=0 ; i<padding ; i++ )
            buf[i] = fillFront;
        for ( int i=0 ; i<padding ; i++ )
            buf[i+datalen+padding] = fillBack;
    }
    
    private void createBuffers() {
        // Sized for the narrow filters' larger padding so that the wide filters, with padding 6,
        // also fit.
        buf_INTERNAL_1 = new int[maxdatalen+2*padding_BPF_NARROW];
    }
    
    public int getFilterOption() {
        if ( filter!=null )
            return filter.getFilterOption();
        return FILTER_FLAT;
    }

    /**
     * Each call builds a fresh filter object. No per-filter state is kept between selections.
     */
    public void setFilterOption(int filter_option) {
        switch ( filter_option ) {
        case FILTER_CHROMA_NTSC:
            filter = new ChromaFilter_NTSC();
            break;
        case FILTER_CHROMA_PAL:
            filter = new ChromaFilter_PAL();
            break;
        case FILTER_LUMA_NTSC_PAL:
            filter = new LumaFilter_NTSC_PAL();
            break;
        case FILTER_CHROMA_NTSC_NARROW:
            filter = new ChromaFilter_NTSC_NARROW();
            break;
        case FILTER_LUMA_NTSC_NARROW:
            filter = new LumaFilter_NTSC_NARROW();
            break;
        case FILTER_FLAT:
        default:
            filter = new FlatFilter();
            break;
        }
    }
    
    /**
     * The implementations are inner classes, so they read and write the enclosing instance's
     * buf_INTERNAL_1 and lastKnownZeroMilliVolt.
     */
    interface AbstractFilter {
        void process( int[] buf_INPUT, int[] buf_OUTPUT, int datalen ) ;
        int getFilterOption() ;
    }
    
    // zero level is the average of a fixed range of samples
    private static int estimateZeroMilliVolt(int[] buffer) {
        // Averages the 50 samples at indices 80..129, regardless of datalen. Integer division
        // truncates toward zero, so samples of 300 give 15000/50 = 300.
        final int startPoint = 80;
        final int endPoint   = 130;
        int sum = 0;
        for ( int i=startPoint ; i<endPoint ; i++ )
            sum += buffer[i];
        return sum /= (endPoint-startPoint);
    }
    
    /**
     * Does no filtering, only the offset shift. With a zero level of 300, an input of 350 becomes
     * 50.
     */
    class FlatFilter implements AbstractFilter {
        @Override
        public int getFilterOption() {
            return FILTER_FLAT;
        }
        @Override
        public String toString() {
            return "Flat filter";
        }
        @Override
        public void process(int[] buf_INPUT, int[] buf_OUTPUT, int datalen) {
            lastKnownZeroMilliVolt = estimateZeroMilliVolt(buf_INPUT);
            for ( int i=0 ; i<datalen ; i++ )
                buf_OUTPUT[i] = buf_INPUT[i] - lastKnownZeroMilliVolt;
        }
    }
    
    // coefficients are scaled by 1024, hence the final shift by 10
    class ChromaFilter_NTSC implements AbstractFilter {
        @Override
        public int getFilterOption() {
            return FILTER_CHROMA_NTSC;
        }
        @Override
        public String toString() {
            return "NTSC Chroma filter (wide)";
        }
        @Override
        public void process(int[] buf_INPUT, int[] buf_OUTPUT, int datalen) {
            // Copying at offset padding_BPF_WIDE means output i uses buffer indices i..i+12,
            // centred on i+6, which holds input i, so the output is not shifted.
            System.arraycopy(buf_INPUT, 0, buf_INTERNAL_1, padding_BPF_WIDE, datalen);
            // The pads come from the raw input because this filter does not subtract the zero
            // level.
            fillPaddedBuffer(buf_INTERNAL_1, datalen, padding_BPF_WIDE, buf_INPUT[0], buf_INPUT[datalen-1]);
            
            // The 13 taps sum to 2*(-209) + 419 = 1, so a constant input of 1000 gives 1000>>10 =
            // 0 and the DC level is suppressed without an explicit subtraction. The shift floors,
            // so -1>>10 is -1.
            for ( int i=0 ; i<datalen ; i++ ) {
                buf_OUTPUT[i] =(0*(buf_INTERNAL_1[i]+buf_INTERNAL_1[i+12]) + -4*(buf_INTERNAL_1[i+1]+buf_INTERNAL_1[i+11]) + 44*(buf_INTERNAL_1[i+2]+buf_INTERNAL_1[i+10])
                  	         + 36*(buf_INTERNAL_1[i+3]+buf_INTERNAL_1[i+9]) + -251*(buf_INTERNAL_1[i+4]+buf_INTERNAL_1[i+8]) + -34*(buf_INTERNAL_1[i+5]+buf_INTERNAL_1[i+7])
                               + 419*buf_INTERNAL_1[i+6]) >> 10;
            }
        }
    }

    class ChromaFilter_PAL implements AbstractFilter {
        @Override
        public int getFilterOption() {
            return FILTER_CHROMA_PAL;
        }
        @Override
        public String toString() {
            return "PAL Chroma filter (wide)";
        }
        @Override
        public void process(int[] buf_INPUT, int[] buf_OUTPUT, int datalen) {
            System.arraycopy(buf_INPUT, 0, buf_INTERNAL_1, padding_BPF_WIDE, datalen);
            fillPaddedBuffer(buf_INTERNAL_1, datalen, padding_BPF_WIDE, buf_INPUT[0], buf_INPUT[datalen-1]);
            
            for ( int i=0 ; i<datalen ; i++ ) {
                // These taps sum to 2*(-229) + 462 = 4, so a constant 1000 yields 4000>>10 = 3.
                buf_OUTPUT[i] =(0*(buf_INTERNAL_1[i]+buf_INTERNAL_1[i+12]) + -5*(buf_INTERNAL_1[i+1]+buf_INTERNAL_1[i+11]) + 10*(buf_INTERNAL_1[i+2]+buf_INTERNAL_1[i+10])
                     	         + 90*(buf_INTERNAL_1[i+3]+buf_INTERNAL_1[i+9]) + -202*(buf_INTERNAL_1[i+4]+buf_INTERNAL_1[i+8]) + -122*(buf_INTERNAL_1[i+5]+buf_INTERNAL_1[i+7])
                        	       + 462*buf_INTERNAL_1[i+6]) >> 10;
            }
        }
    }

    class LumaFilter_NTSC_PAL implements AbstractFilter {
        @Override
        public int getFilterOption() {
            return FILTER_LUMA_NTSC_PAL;
        }
        @Override
        public String toString() {
            return "NTSC/PAL Luma filter (wide)";
        }
        @Override
        public void process(int[] buf_INPUT, int[] buf_OUTPUT, int datalen) {
            // The zero level is subtracted before filtering because these taps sum to 1025, which
            // passes DC almost unchanged. A corrected level of 100 gives 102500>>10 = 100.
            lastKnownZeroMilliVolt = estimateZeroMilliVolt(buf_INPUT);
            for ( int i=0 ; i<datalen ; i++ )
                buf_INTERNAL_1[i+padding_BPF_WIDE] = buf_INPUT[i] - lastKnownZeroMilliVolt;
            // The pads take the already-corrected first and last values from the buffer, not the
            // raw input.
            fillPaddedBuffer(buf_INTERNAL_1, datalen, padding_BPF_WIDE, buf_INTERNAL_1[padding_BPF_WIDE],buf_INTERNAL_1[datalen+padding_BPF_WIDE-1]);

            for ( int i=0 ; i<datalen ; i++ ) {
                buf_OUTPUT[i] =(-1*(buf_INTERNAL_1[i]+buf_INTERNAL_1[i+12]) + -3*(buf_INTERNAL_1[i+1]+buf_INTERNAL_1[i+11]) + 19*(buf_INTERNAL_1[i+2]+buf_INTERNAL_1[i+10])
                   	         + 64*(buf_INTERNAL_1[i+3]+buf_INTERNAL_1[i+9]) + 131*(buf_INTERNAL_1[i+4]+buf_INTERNAL_1[i+8]) + 193*(buf_INTERNAL_1[i+5]+buf_INTERNAL_1[i+7])
                             + 219*buf_INTERNAL_1[i+6]) >> 10;
            }
        }
    }


    // NARROW chroma filter
    class ChromaFilter_NTSC_NARROW implements AbstractFilter {
        @Override
        public int getFilterOption() {
            return FILTER_CHROMA_NTSC_NARROW;
        }
        @Override
        public String toString() {
            return "NTSC Chroma filter (narrow)";
        }
        @Override
        public void process(int[] buf_INPUT, int[] buf_OUTPUT, int datalen) {
            // With padding 11, output i spans buffer indices i..i+22, centred on i+11. The taps
            // sum to 2*(-123) + 248 = 2, so DC is nearly removed.
            System.arraycopy(buf_INPUT, 0, buf_INTERNAL_1, padding_BPF_NARROW, datalen);
            fillPaddedBuffer(buf_INTERNAL_1, datalen, padding_BPF_NARROW, buf_INPUT[0], buf_INPUT[datalen-1]);
            for ( int i=0 ; i<datalen ; i++ ) {
                buf_OUTPUT[i] = (-3*(buf_INTERNAL_1[i]+buf_INTERNAL_1[i+22]) + 5*(buf_INTERNAL_1[i+1]+buf_INTERNAL_1[i+21]) + 2*(buf_INTERNAL_1[i+2]+buf_INTERNAL_1[i+20])
                  	+ 3*(buf_INTERNAL_1[i+3]+buf_INTERNAL_1[i+19]) + 9*(buf_INTERNAL_1[i+4]+buf_INTERNAL_1[i+18]) + -45*(buf_INTERNAL_1[i+5]+buf_INTERNAL_1[i+17]) + -27*(buf_INTERNAL_1[i+6]+buf_INTERNAL_1[i+16])
                  	+ 126*(buf_INTERNAL_1[i+7]+buf_INTERNAL_1[i+15]) + 33*(buf_INTERNAL_1[i+8]+buf_INTERNAL_1[i+14]) + -211*(buf_INTERNAL_1[i+9]+buf_INTERNAL_1[i+13]) + -15*(buf_INTERNAL_1[i+10]+buf_INTERNAL_1[i+12])
                  	+ 248*buf_INTERNAL_1[i+11]) >> 10;
            }
        }
    }

    class LumaFilter_NTSC_NARROW implements AbstractFilter {
        @Override
        public int getFilterOption() {
            return FILTER_LUMA_NTSC_NARROW;
        }
        @Override
        public String toString() {
            return "NTSC Luma filter (narrow)";
        }
        @Override
        public void process(int[] buf_INPUT, int[] buf_OUTPUT, int datalen) {
            // These taps sum to 2*123 + 780 = 1026, close to unity DC gain. A corrected level of
            // 100 gives 102600>>10 = 100.
            lastKnownZeroMilliVolt = estimateZeroMilliVolt(buf_INPUT);
            for ( int i=0 ; i<datalen ; i++ )
                buf_INTERNAL_1[i+padding_BPF_NARROW] = buf_INPUT[i] - lastKnownZeroMilliVolt;
            fillPaddedBuffer(buf_INTERNAL_1, datalen, padding_BPF_NARROW, buf_INTERNAL_1[padding_BPF_NARROW],buf_INTERNAL_1[datalen+padding_BPF_NARROW-1]);
            for ( int i=0 ; i<datalen ; i++ ) { 
                buf_OUTPUT[i] = (3*(buf_INTERNAL_1[i]+buf_INTERNAL_1[i+22]) + -5*(buf_INTERNAL_1[i+1]+buf_INTERNAL_1[i+21]) + -2*(buf_INTERNAL_1[i+2]+buf_INTERNAL_1[i+20])
                  	+ -3*(buf_INTERNAL_1[i+3]+buf_INTERNAL_1[i+19]) + -9*(buf_INTERNAL_1[i+4]+buf_INTERNAL_1[i+18]) + 45*(buf_INTERNAL_1[i+5]+buf_INTERNAL_1[i+17]) + 26*(buf_INTERNAL_1[i+6]+buf_INTERNAL_1[i+16])
                  	+ -125*(buf_INTERNAL_1[i+7]+buf_INTERNAL_1[i+15]) + -32*(buf_INTERNAL_1[i+8]+buf_INTERNAL_1[i+14]) + 210*(buf_INTERNAL_1[i+9]+buf_INTERNAL_1[i+13]) + 15*(buf_INTERNAL_1[i+10]+buf_INTERNAL_1[i+12])
                  	+ 780*buf_INTERNAL_1[i+11]) >> 10;
            }
        }
    }

    
    /**
     * The constructor calls setFilterOption, and every branch there assigns a non-null filter.
     */
    private AbstractFilter filter = null;
    /**
     * Scratch space, overwritten on every process call of the non-flat filters.
     */
    private int[] buf_INTERNAL_1;
    /**
     * Overwritten on each flat or luma process call before it is used in that same call.
     */
    private int lastKnownZeroMilliVolt = 0;

    // BPF FIR sizes below
    private static final int coef_BPF_NARROW_length = 12;
    /**
     * The coefficient count covers one side plus the centre tap, so the padding, which is one
     * less, is the filter's half-width: 11 samples on each side of a 23-tap window.
     */
    private static final int padding_BPF_NARROW = coef_BPF_NARROW_length -1;
    private static final int coef_BPF_WIDE_length = 7;
    /**
     * Seven distinct coefficients give a 13-tap window with 6 samples of padding on each side.
     */
    private static final int padding_BPF_WIDE = coef_BPF_WIDE_length -1;
}
