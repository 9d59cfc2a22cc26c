package com.briberia.streaming.tools.media.codec.multiplexed.mp2t;

import com.briberia.streaming.tools.media.codec.audio.mpg.FrameParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.media.BadHeaderException;
import javax.media.Buffer;
import javax.media.Demultiplexer;
import javax.media.IncompatibleSourceException;
import javax.media.ResourceUnavailableException;
import javax.media.Time;
import javax.media.Track;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

import org.apache.log4j.Logger;

/**
 * A <code>Demultiplexer</code> that split a MPEG TS in its contained simple streams.
 */
public class TSDemultiplexer implements Demultiplexer, BufferTransferHandler {

    private final static Logger log = Logger.getLogger(TSDemultiplexer.class);
    private static ContentDescriptor[] supportedFormat = new ContentDescriptor[]{new ContentDescriptor("RAW")};
    protected PushBufferDataSource source;
    protected PushBufferStream[] streams;
    protected Track[] tracks = null;
    protected Buffer mpegTsRawBuffer = null;
    private TSExtractor tsExtract = null;
    private PESReceiver[] pesReceivers = null;
    private FileOutputStream fileOutputStreamTS = null; // used for debugging, saving to file the arrived data

    /**
     * 6 × 188 = 1128 bytes.
     */
    private final int RAW_BUFFER_SIZE = 1128; // multiple of TS packet size (=188)
    private long lastSequenceNumber = -1;

    private boolean isFirstRefFrameFound = false;

    private boolean NAL_SKIP_ENABLED = true;
    private boolean NAL_SKIP_PRESERVE_REF = false;

    private long avDelayInNano = -1; // if not -1 this represent the offset to be added to PTS

    @Override
    public Time getDuration() {
        return Time.TIME_UNKNOWN;
    }

    @Override
    public Time getMediaTime() {
        // TODO for now, unused
        return new Time(0);
    }

    @Override
    public ContentDescriptor[] getSupportedInputContentDescriptors() {
        return supportedFormat;
    }

    @Override
    public synchronized Track[] getTracks() throws IOException, BadHeaderException {

        // Tracks are built once. Later calls return the cached array. With no stream, null is
        // returned.
        if ((tracks == null) && (streams != null)
                && (streams[0] != null)) {

            // get the number and the format of contained streams
            PIDAnalyzer pidAnalyzer = new PIDAnalyzer();
            // The monitor is taken before the handler is installed. The callback's notifyAll must
            // lock the same object, so it cannot run until wait() has released the monitor, and
            // the wake-up cannot be lost.
            synchronized (pidAnalyzer) {
                streams[0].setTransferHandler(pidAnalyzer);
                // the PID analysis is performed in the call-back method transferData
                // so here we suspend the execution of this method waiting for results
                // then the next execution block is performed in the same thread that invoked the current method
                try {
                    // This blocks until PIDAnalyzer has filled its stream infos and called
                    // notifyAll. Those infos stay null until that happens.
                    while (pidAnalyzer.getInfos() == null) {
                        pidAnalyzer.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    log.error(e.toString());
                    Thread.currentThread().interrupt();
                }
                streams[0].setTransferHandler(null); // makes sure the call-back won't be called again
            }

            // streams meta info filled in the call-back method
            StreamInfo[] streamInfos = pidAnalyzer.getInfos();
            if (streamInfos == null) {
                throw new IOException("Interrupted while analyzing the streams");
            }

            // fill track array for latter use
            tracks = new Track[streamInfos.length];
            pesReceivers = new PESReceiver[streamInfos.length];

            long videoDelay = -1;
            long audioDelay = -1;

            for (int i = 0; i < streamInfos.length; i++) {
                // setup track format
                if (streamInfos[i].format.equals("H264/MULTIFRAMES")
                        || streamInfos[i].format.equals("MPEGVIDEO")) {
                    tracks[i] = new TSVideoTrack(this, i, streamInfos[i].format);
                    pesReceivers[i] = new PESReceiver(streamInfos[i].pid, 30);

                    if (videoDelay < 0) {
                        videoDelay = streamInfos[i].bufferDelay;
                        log.info("VIDEO DELAY = " + videoDelay / 1000000 + " ms");
                    }
                } else {
                    tracks[i] = new TSAudioTrack(this, i, streamInfos[i].format, streamInfos[i].rate);
                    // Audio gets 60 pooled packets versus 30 for video. When all of them are in
                    // use, receive blocks the input callback.
                    pesReceivers[i] = new PESReceiver(streamInfos[i].pid, 60); // larger audio queue is required since the packets are smaller
                    if (audioDelay < 0) {
                        audioDelay = streamInfos[i].bufferDelay;
                        log.info("AUDIO DELAY = " + audioDelay / 1000000 + " ms");
                    }
                }

                // register tracks for receiving the packets
                tsExtract.registerListener(streamInfos[i].pid, pesReceivers[i]);
            }

            // check if need to define a new PTS for streams
            if ((videoDelay > 0) && (audioDelay > 0)) {
                // This is set only when both delays are positive. For example, a video delay of
                // 500 ms and an audio delay of 200 ms give 300 ms (300,000,000 ns). Only the first
                // video and first audio stream are used.
                avDelayInNano = videoDelay - audioDelay;
                log.info("AV DELAY = " + avDelayInNano / 1000000 + " ms");
            }
        }

        return tracks;
    }

    @Override
    public boolean isPositionable() {
        // TODO for now, unused
        return false;
    }

    @Override
    public boolean isRandomAccess() {
        // TODO for now, unused
        return false;
    }

    @Override
    public Time setPosition(Time time, int rounding) {
        // TODO for now, unused
        return new Time(0);
    }

    @Override
    public void start() throws IOException {
        log.debug("start");
        if (source != null) {

            // this class behave as a BufferTransferHandle for the source
            if (mpegTsRawBuffer == null) {
                // The 2048-byte buffer is allocated on the first start only. Later starts reuse
                // it.
                mpegTsRawBuffer = new Buffer();
                byte[] rawData = new byte[2048];
                mpegTsRawBuffer.setData(rawData);
            }

            // From here on, every data event from the source goes to transferData. getTracks must
            // have run first so that the receivers are registered.
            streams[0].setTransferHandler(this); // input stream used
            source.start();
        }
    }

    @Override
    public void stop() {
        log.debug("stop");
        if (source != null) {
            try {
                source.stop();
                // The handler is detached only after the source stopped. If stop throws, the
                // handler stays installed.
                streams[0].setTransferHandler(null); // input stream used
            } catch (IOException e) {
                log.error("stop exception: " + e.toString());
            }
        }
    }

    @Override
    public void close() {
        log.debug("close");
        if (source != null) {
            try {
                source.stop();
                source.disconnect();
            } catch (IOException e) {
                log.error("close exception: " + e.toString());
            }
            source = null;
        }

        if (streams != null) {
            if (streams[0] != null) {
                streams[0].setTransferHandler(null); // input stream used
            }
            streams = null;
        }

        if (mpegTsRawBuffer != null) {
            mpegTsRawBuffer = null;
        }

        // Interrupting wakes a reader blocked in getNextPacket or in the pool's take. The
        // receivers are flagged first, so later receive calls return without queuing.
        if (pesReceivers != null) {
            for (int i = 0; i < pesReceivers.length; i++) {
                pesReceivers[i].interrupt();
            }
        }

        if (tsExtract != null) {
            tsExtract.bye();
        }

        tracks = null;
        tsExtract = null;
    }

    @Override
    public String getName() {
        return "MPEG TS Demultiplexer";
    }

    @Override
    public void open() throws ResourceUnavailableException {
        // TODO for now, unused
    }

    @Override
    public void reset() {
        // TODO for now, unused
    }

    @Override
    public Object getControl(String controlType) {
        // TODO for now, unused
        return null;
    }

    @Override
    public Object[] getControls() {

        if (streams != null && streams.length > 0 && streams[0] != null)
            return streams[0].getControls(); // input stream used
        return null;
    }

    @Override
    public void setSource(DataSource source) throws IOException,
            IncompatibleSourceException {

        if (!(source instanceof PushBufferDataSource)) // this implementation only works for Push DataSource type
            throw new IncompatibleSourceException("DataSource not supported: "
                    + source);

        // streams is assigned before the format check. source and tsExtract are set only when the
        // first stream carries MP2T/RTP.
        streams = ((PushBufferDataSource) source).getStreams();
        if (streams == null) {
            throw new IOException("Got a null stream from the DataSource");
        }
        if (streams.length == 0) {
            throw new IOException("Got a empty stream array from the DataSource");
        }

        // Only the first stream of the source is used anywhere in this class.
        if (streams[0].getFormat().equals(new VideoFormat("MP2T/RTP"))) {
            this.source = (PushBufferDataSource) source;
            // the extractor is provider with a call-back for raw data received events
            tsExtract = new TSExtractor();
        } else
            throw new IncompatibleSourceException("DataSource format not supported: " + source);
    }

    public void readFromTrack(Buffer buffer, int track) {

        try {
            PESPacket pesPacket = null;
            int headerLength = 0;
            int PESSize = 0, dataSize = 0;
            long pesDuration = -1;

            // Non-H264 tracks leave the loop on the first packet. H264 packets keep being taken
            // until one passes the reference and discontinuity checks. Each rejected packet is
            // released back to the pool before the next take.
            while (pesPacket == null) {
                // retrieve for receiver a queue of PES packets
                pesPacket = pesReceivers[track].getNextPacket();

                headerLength = pesPacket.getHeaderLength();
                PESSize = pesPacket.size();
                dataSize = PESSize - headerLength; // remove headers, keeps just the essence payload

                // the PES packets could be affected by discontinuities.
                // For H264 all packets are skipped until a reference NAL (IDR slice or SPS) is found,
                // and packets with a discontinuity are skipped.
                if ((tracks[track].getFormat().getEncoding().equals("H264/MULTIFRAMES"))) {
                    // For H264 the buffer duration carries the audio/video offset computed in
                    // getTracks. It stays -1 when no offset was set.
                    pesDuration = avDelayInNano;

                    // get the NAL type (5 = IDR slice, 7 = SPS)
                    Buffer dataBuffer = pesPacket.getBuffer();
                    int currentOffset = dataBuffer.getOffset() + headerLength;
                    byte[] rawData = (byte[]) dataBuffer.getData();
                    // At least 5 payload bytes are needed: a 4-byte start code plus one NAL header
                    // byte. currentOffset + 4 must also index inside rawData.
                    if ((dataSize < 5) || (currentOffset < 0) || (rawData == null)
                            || (currentOffset + 4 >= rawData.length)) {
                        // payload too short to hold a start code and a NAL header
                        pesReceivers[track].release(pesPacket);
                        pesPacket = null;
                        log.info("readFromTrack - track " + track + " skipping PES packet with short payload, size = " + dataSize);
                        continue;
                    }
                    // The low 5 bits of the byte after the start code are the NAL type. For
                    // example, 0x65 & 0x1f = 5 and 0x67 & 0x1f = 7.
                    byte NALTypeCode = findNALType(rawData, currentOffset, dataSize);

                    boolean isCheckNALOk = false;
                    // Until a type 5 or 7 NAL is found after a start code in the payload, every
                    // H264 packet is dropped.
                    if (!isFirstRefFrameFound) {
                        // starting condition... skip until a start code followed by a reference NAL
                        if (NALTypeCode >= 0) {

                            if ((NALTypeCode == 5) || (NALTypeCode == 7)) {
                                isFirstRefFrameFound = true;
                                isCheckNALOk = true;
                                log.info("readFromTrack - track " + track + " REF FRAME FOUND, NAL TYPE = " + NALTypeCode);
                            } else {
                                pesReceivers[track].release(pesPacket);
                                pesPacket = null;
                                log.info("readFromTrack - track " + track + " skipping PES packet no ref found yet, NAL TYPE = " + NALTypeCode);
                            }
                        } else {
                            pesReceivers[track].release(pesPacket);
                            pesPacket = null;
                            log.info("readFromTrack - track " + track + " skipping PES packet no ref found yet, NAL TYPE = " + NALTypeCode);
                        }
                    } else {
                        // With the current settings (skip enabled, preserve off), every packet
                        // with a discontinuity is dropped. A dropped reference NAL also clears
                        // isFirstRefFrameFound, so the following packets are dropped until the
                        // next reference.
                        if (pesPacket.checkDiscontinuity() && NAL_SKIP_ENABLED) {
                            if (NAL_SKIP_PRESERVE_REF) {
                                if ((NALTypeCode == 5) || (NALTypeCode == 7)) {
                                    isCheckNALOk = true;
                                } else {
                                    pesReceivers[track].release(pesPacket);
                                    pesPacket = null;
                                    log.info("readFromTrack - track " + track + " skipping PES packet with discontinuity, NAL TYPE = " + NALTypeCode);
                                }
                            } else {
                                pesReceivers[track].release(pesPacket);
                                pesPacket = null;

                                // eliminates all stream until next ref frame and later resores parsing until next ref frame
                                if ((NALTypeCode == 5) || (NALTypeCode == 7)) {
                                    isFirstRefFrameFound = false; // start over, not found yet
                                    log.info("readFromTrack - track " + track + " skipping PES packet with discontinuity, NAL TYPE = " + NALTypeCode + ", REF NAL, GOP SKIP");
                                } else {
                                    log.info("readFromTrack - track " + track + " skipping PES packet with discontinuity, NAL TYPE = " + NALTypeCode);
                                }
                            }
                        } else
                            isCheckNALOk = true;
                    }

                    // check passed and frame is valid, proceed
                    if (!isCheckNALOk)
                        pesPacket = null;
                } else
                    break; // PES is not H264 and we do not check it
            }

            // copy the requested number of output samples into the given buffer.
            byte[] rawData = (byte[]) (buffer.getData());

            // The caller's array is reused when it is large enough. It is only replaced when it is
            // null or shorter than the payload. The payload is always copied to offset 0.
            if (rawData == null) {
                rawData = new byte[dataSize];
                buffer.setData(rawData);
            } else if (rawData.length < dataSize) {
                rawData = new byte[dataSize];
                buffer.setData(rawData);
            }

            Buffer pesBuffer = pesPacket.getBuffer();

            try {
                System.arraycopy(pesBuffer.getData(), pesBuffer.getOffset() + headerLength, rawData, 0, dataSize);
                long pesSeqNumber = pesBuffer.getSequenceNumber();

                buffer.setLength(dataSize);
                buffer.setOffset(0);
                buffer.setSequenceNumber(pesSeqNumber);

                buffer.setTimeStamp(pesPacket.getPTSnano()); // setting only PTS than other TS
                buffer.setFlags(Buffer.FLAG_NO_SYNC); // no drop, no wait
                buffer.setDuration(pesDuration);

                log.debug("readFromTrack - track " + track + ", new PES data: payload = " + dataSize
                        + ", seq = " + pesSeqNumber
                        + ", PTS = " + pesPacket.getPTS() + ", PCR = " + pesPacket.getLastPCR());

            } catch (ArrayIndexOutOfBoundsException e) {
                log.error("readFromTrack - track " + track + ", OUT OF BOUND: PES size = "
                        + PESSize + ", PES off = " + pesBuffer.getOffset() + ", PES hdr = " + headerLength
                        + "PAYLOAD = " + dataSize);
            }

            // The packet goes back to the pool even when the copy failed. Otherwise the pool would
            // shrink and receive would eventually block for good.
            pesReceivers[track].release(pesPacket);

        } catch (InterruptedException e) {
            log.debug("readFromTrack - track " + track + ", interrupted");
        }
    }

    // returns 5 or 7 if a reference NAL is in the payload, else the first NAL type, else -1
    private byte findNALType(byte[] data, int offset, int length) {
        int end = Math.min(offset + length, data.length);
        byte firstType = -1;
        for (int i = offset; i + 3 < end; i++) {
            if ((data[i] == 0) && (data[i + 1] == 0) && (data[i + 2] == (byte) 0x01)) {
                byte type = (byte) (data[i + 3] & 0x1f);
                if ((type == 5) || (type == 7))
                    return type;
                if (firstType < 0)
                    firstType = type;
                i += 2;
            }
        }
        return firstType;
    }

    // call-back method for data available event
    @Override
    public void transferData(PushBufferStream stream) {

        try {
            //read the full input buffer, it should be a multiple block of 188 bytes of a single TS
            stream.read(mpegTsRawBuffer);

            if (mpegTsRawBuffer.getLength() > 0) {

                if (fileOutputStreamTS != null) {
                    // save raw arrived data to file
                    fileOutputStreamTS.write((byte[]) mpegTsRawBuffer.getData(), mpegTsRawBuffer.getOffset(), mpegTsRawBuffer.getLength());
                }

                // perform conversion (for non seq packet arrivals)
                tsExtract.extractNextUnits(mpegTsRawBuffer);

                // No warning is logged on the very first buffer, or when the sequence wraps from
                // 0xFFFF to 0. For example, last = 10 and next = 12 logs a warning, but last =
                // 0xFFFF and next = 0 does not.
                if ((lastSequenceNumber > 0)
                        && (mpegTsRawBuffer.getSequenceNumber() != lastSequenceNumber + 1)
                        && (lastSequenceNumber != 0xFFFF)
                        && (mpegTsRawBuffer.getSequenceNumber() != 0x0)) {
                    log.warn("transferData -> Input skipped packets, last = " + lastSequenceNumber
                            + ", next = " + mpegTsRawBuffer.getSequenceNumber());
                }
                lastSequenceNumber = mpegTsRawBuffer.getSequenceNumber();

                // The same buffer object is passed to read on every callback. A zero length marks
                // it as consumed.
                mpegTsRawBuffer.setLength(0); // Ensure that we never read from the buffer a 2nd time
            }
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e.toString());
        }

    }

    /**
     * Helper class to contain stream's eligible for processing MetaInfo.
     */
    protected class StreamInfo {

        public int pid = 0;
        public String format = null;
        /**
         * Video streams keep the 90000 default. Audio streams get the rate reported by their frame
         * parser.
         */
        public int rate = 90000; // audio sample rate (90KHz default for video)
        /**
         * A stream whose delay is 0 or -1 disables the audio/video offset in getTracks.
         */
        public long bufferDelay = -1; // the buffer delay of the stream in nanoseconds (-1 if not set)
    }

    /**
     * Helper call-back class for the PID analysis.
     */
    protected class PIDAnalyzer implements BufferTransferHandler {

        private Buffer rawBuffer = new Buffer();
        private StreamInfo[] streamInfos = null;
        private TSAnalyzer tsAnalyzer = new TSAnalyzer(2);

        public PIDAnalyzer() {
            byte[] rawData = (byte[]) rawBuffer.getData();
            if (rawData == null) {
                rawData = new byte[RAW_BUFFER_SIZE];
                rawBuffer.setData(rawData);
            }
        }

        @Override
        public void transferData(PushBufferStream pushbufferstream) {
            try {
                //read the full input buffer, it should be a multiple block of 188 bytes of a single TS
                pushbufferstream.read(rawBuffer);

                // Nothing is published until the analyzer reports a complete result. Until then
                // each callback just feeds more data into it.
                if (tsAnalyzer.extractNextUnits(rawBuffer)) {
                    // the PES packets found by the analyzer
                    Collection<PESPacket> collPESPackets = tsAnalyzer.getPESPackets();
                    // the iterator used for getting the collection elements, just for read
                    Iterator<PESPacket> itrPESPackets = collPESPackets.iterator();

                    // the vectors used for collecting the found streams
                    Vector<StreamInfo> vecInfoVideo = new Vector<StreamInfo>();
                    Vector<StreamInfo> vecInfoAudio = new Vector<StreamInfo>();

                    while (itrPESPackets.hasNext()) {
                        PESPacket nextPack = itrPESPackets.next();
                        int streamID = nextPack.getStreamID();

                        //check the stream ID to detect if we have a video or audio stream
                        if (streamID == 224) {

                            // if we have a video stream in the stream vector add its format
                            Buffer dataBuffer = nextPack.getBuffer();
                            byte[] rawData = (byte[]) dataBuffer.getData();

                            // get the length of the PES header
                            int headerLength = nextPack.getHeaderLength();

                            // start codes 0x000001B3 (sequence header) and 0x00000100 (picture) mean MPEG 2,
                            // anything else is taken as H264
                            boolean isMPEG2 = false;
                            // MPEG-2 is chosen only for 00 00 01 B3 or 00 00 01 00 at the start of
                            // the payload. Any other start, including no start code at all, is
                            // classed as H264.
                            if ((headerLength >= 0) && (headerLength + 3 < rawData.length)
                                    && ((rawData[headerLength] & 0xFF) == 0x00)
                                    && ((rawData[headerLength + 1] & 0xFF) == 0x00)
                                    && ((rawData[headerLength + 2] & 0xFF) == 0x01)) {
                                if ((rawData[headerLength + 3] & 0xFF) == 0xB3) { // synch starts direct with video stream info
                                    isMPEG2 = true;
                                } else if ((rawData[headerLength + 3] & 0xFF) == 0x00) { // synch with another packet
                                    isMPEG2 = true;
                                }
                            }

                            StreamInfo strmInfo = new StreamInfo();
                            strmInfo.pid = nextPack.PID();

                            if (isMPEG2)
                                strmInfo.format = "MPEGVIDEO";
                            else
                                strmInfo.format = "H264/MULTIFRAMES";

                            // get the buffer delay of the stream
                            long nextDelay = tsAnalyzer.getBufferDelay(nextPack.PID());
                            // mpg time stamp is 90 KHz passing to nanoseconds
                            nextDelay *= 1000000000L;
                            nextDelay /= 90000L;
                            strmInfo.bufferDelay = nextDelay;

                            vecInfoVideo.add(strmInfo);

                        } else if (streamID == 192) {

                            Buffer dataBuffer = nextPack.getBuffer();
                            byte[] rawData = (byte[]) dataBuffer.getData();
                            int headerLength = nextPack.getHeaderLength();

                            boolean hasPayload = (headerLength >= 0) && (headerLength < rawData.length);
                            byte inDataSync0 = hasPayload ? rawData[headerLength] : 0;
                            byte inDataSync1 = (byte) (inDataSync0 & 0xF0);

                            // get the buffer delay and compute it in nanoseconds
                            long nextDelay = tsAnalyzer.getBufferDelay(nextPack.PID());
                            nextDelay *= 1000000000L;
                            nextDelay /= 90000L;

                            // MPEG audio and ADTS frames start with a sync word whose first byte is 0xFF
                            if (hasPayload && ((inDataSync0 == (byte) 0XFF) && (inDataSync1 == (byte) 0XF0))) {
                                FrameParser mpgParser = new FrameParser();
                                mpgParser.analyze(rawData, headerLength, rawData.length - headerLength);
                                if (mpgParser.isValid) {
                                    StreamInfo strmInfo = new StreamInfo();

                                    strmInfo.pid = nextPack.PID();
                                    strmInfo.format = "MPEGAUDIO/MULTIFRAMES";
                                    strmInfo.rate = mpgParser.sampleRate;
                                    strmInfo.bufferDelay = nextDelay;
                                    vecInfoAudio.add(strmInfo);
                                } else {
                                    // now try MPEG4-generic
                                    com.briberia.streaming.tools.media.codec.audio.aac.FrameParser aacParser = new com.briberia.streaming.tools.media.codec.audio.aac.FrameParser();
                                    aacParser.analyze(rawData, headerLength, rawData.length - headerLength);
                                    if (aacParser.isValid) {
                                        StreamInfo strmInfo = new StreamInfo();
                                        strmInfo.pid = nextPack.PID();
                                        strmInfo.format = "MPEG4-GENERIC/MULTIFRAMES";
                                        strmInfo.rate = aacParser.sampleRate;
                                        strmInfo.bufferDelay = nextDelay;
                                        vecInfoAudio.add(strmInfo);
                                    }
                                }
                            }
                        } else if ((streamID == 253)
                                || (streamID == 189)) { // AC-3/A52 stream

                            // NOTE: for now only A52 type are handled.
                            Buffer dataBuffer = nextPack.getBuffer();
                            byte[] rawData = (byte[]) dataBuffer.getData();
                            int headerLength = nextPack.getHeaderLength();

                            com.briberia.streaming.tools.media.codec.audio.ac3.FrameParser ac3Parser = new com.briberia.streaming.tools.media.codec.audio.ac3.FrameParser();
                            ac3Parser.analyze(rawData, headerLength, dataBuffer.getLength() - headerLength);

                            // get the buffer delay and compute it in nanoseconds
                            long nextDelay = tsAnalyzer.getBufferDelay(nextPack.PID());
                            nextDelay *= 1000000000L;
                            nextDelay /= 90000L;

                            if (ac3Parser.isValid) {
                                StreamInfo strmInfo = new StreamInfo();
                                strmInfo.pid = nextPack.PID();
                                strmInfo.format = "AC3/MULTIFRAMES";
                                strmInfo.rate = ac3Parser.sampleRate;
                                strmInfo.bufferDelay = nextDelay;
                                vecInfoAudio.add(strmInfo);
                            }
                        }
                    }

                    // number of found elegible streams (Video + Audio)
                    int pidsCount = vecInfoVideo.size() + vecInfoAudio.size();

                    // create the array containing the stream infos
                    streamInfos = new StreamInfo[pidsCount];
                    // video streams first, then audio streams
                    int nextPos = 0;
                    for (int i = 0; i < vecInfoVideo.size(); i++, nextPos++) {
                        streamInfos[nextPos] = vecInfoVideo.get(i);
                        log.info("PIDAnalyzer -> Found video format: " + streamInfos[nextPos].format);
                    }
                    for (int i = 0; i < vecInfoAudio.size(); i++, nextPos++) {
                        streamInfos[nextPos] = vecInfoAudio.get(i);
                        log.info("PIDAnalyzer -> Found audio format: " + streamInfos[nextPos].format + "/" + streamInfos[nextPos].rate);
                    }

                    // exit this obj method, we got all callbacks required for retrieving stream format
                    pushbufferstream.setTransferHandler(null);
                    // notify to unlock this (pid analyzer) obj and the calling method
                    synchronized (this) {
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                log.error(e.toString());
            }
        }

        public StreamInfo[] getInfos() {
            return streamInfos;
        }
    }

    protected class PESPacketPool {

        protected LinkedBlockingQueue<PESPacket> waitingPool;
        private Thread getThread = null;

        public PESPacketPool(int pid, int size) {
            waitingPool = new LinkedBlockingQueue<PESPacket>(size);
            for (int i = 0; i < size; i++) {
                waitingPool.add(new PESPacket(pid));
            }
        }

        public int size() {
            return waitingPool.size();
        }

        public PESPacket get() throws InterruptedException {
            PESPacket pesPacket = null;

            // Only the first thread that called get is recorded, and only that thread is woken by
            // interrupt.
            if (getThread == null) {
                getThread = Thread.currentThread();
            }

            pesPacket = waitingPool.take(); // this call will stuck until a free resource is available
            // Each packet is reset before it is handed out, so fields from its previous use do not
            // carry over.
            pesPacket.reset();
            return pesPacket;
        }

        public void release(PESPacket pesPacket) {
            // The queue capacity equals the initial pool size. Releasing a packet that was never
            // taken from this pool throws IllegalStateException once the queue is full.
            waitingPool.add(pesPacket);
        }

        public void interrupt() {
            if (getThread != null)
                getThread.interrupt();
        }
    }

    // helper implementation for a queue receiver for PES packets
    protected class PESReceiver implements PESPacketListener {

        private LinkedBlockingQueue<PESPacket> waitingQueue = new LinkedBlockingQueue<PESPacket>(); // unbound
        private int PID = 0;
        private PESPacketPool pesPacketPool;
        private FileOutputStream poStreamFile = null;
        private Thread getThread = null;
        private boolean isInterrupted = false;

        PESReceiver(int pid, int poolSize) {
            this.PID = pid;
            pesPacketPool = new PESPacketPool(pid, poolSize);
        }

        /**
         * The flag is set under the lock so that receive and getNextPacket, which test it under
         * the same lock, see it before the threads are interrupted.
         */
        public void interrupt() {
            synchronized (this) {
                isInterrupted = true;
            }
            if (pesPacketPool != null)
                pesPacketPool.interrupt();

            if (getThread != null)
                getThread.interrupt();
        }

        public void receive(PESPacket pesPacket) {
            try {
                synchronized (this) {
                    if (isInterrupted)
                        return;
                }

                if (poStreamFile != null) {
                    try {
                        Buffer pesBuffer = pesPacket.getBuffer();
                        // the PES packet payload is returned with header data, so it is required to skip it
                        // to get only the elementary stream
                        poStreamFile.write((byte[]) pesBuffer.getData(), pesPacket.getHeaderLength(),
                                pesPacket.size() - pesPacket.getHeaderLength());
                    } catch (IOException e) {
                        log.error(e.toString());
                    }
                }

                // This blocks while all pooled packets of this PID are queued or held by the
                // reader. That holds back the transfer callback until readFromTrack releases
                // packets.
                PESPacket nextPesPacket = pesPacketPool.get();
                // The queued packet is a pooled one filled by copyData. The argument itself is
                // never queued.
                nextPesPacket.copyData(pesPacket);
                waitingQueue.put(nextPesPacket);

                log.debug("receive - PID " + this.PID + ", queue size = " + waitingQueue.size());

            } catch (InterruptedException e) {
                log.info("receive - PID " + this.PID + ", Interrupted");
            }
        }

        public PESPacket getNextPacket() throws InterruptedException {

            if (getThread == null) {
                getThread = Thread.currentThread();
            }

            // Once interrupted, every later call fails at once instead of blocking on the queue.
            synchronized (this) {
                if (isInterrupted)
                    throw new InterruptedException();
            }
            return waitingQueue.take(); // blocking until a next data is available
        }

        public void bye() {
            try {
                if (poStreamFile != null)
                    poStreamFile.close();
                // After bye, release does nothing, so packets handed back are no longer pooled.
                pesPacketPool = null;

            } catch (IOException e) {
                log.error(e.toString());
            }
        }

        public void release(PESPacket pesPacket) {
            if (pesPacketPool != null)
                pesPacketPool.release(pesPacket);
        }
    }
}
