/*
 * Audio track for the demultiplexer, whose format comes from a description and sampling rate, with
 * 16-bit samples and two channels.
 */
package com.briberia.streaming.tools.media.codec.multiplexed.mp2t;

import javax.media.format.AudioFormat;

/**
 * Audio track
 * 
 */
public class TSAudioTrack extends TSTrack {

    TSAudioTrack(TSDemultiplexer demux, int trackId, String formatDesc, int samplingRate) {
        super(demux, trackId);
        format = new AudioFormat(formatDesc, samplingRate, 16, 2);
    }
}
