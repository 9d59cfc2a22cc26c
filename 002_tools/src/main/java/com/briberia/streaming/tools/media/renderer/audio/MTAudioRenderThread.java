/*
 * Buffers audio between a producer thread and a playback thread, and times writes to an output
 * device by the device's reported position. Producers call add, which copies each buffer into a
 * pooled buffer on the waiting queue. On its own thread, run waits until 600 ms is queued,
 * pre-writes about 200 ms, and then writes one buffer each time the device passes the next write
 * position. Written buffers stay in the play queue until the device has passed them. Every 10 s,
 * run compares the mean queued duration with a 300 to 500 ms band and inserts silence or drops
 * buffers to move back toward 400 ms. Every change to the waiting queue, its total duration and
 * the pool is made under lock.
 */
package com.briberia.streaming.tools.media.renderer.audio;

import com.briberia.streaming.tools.media.MTBufferPool;
import com.briberia.streaming.tools.media.renderer.audio.device.MTAudioOutput;

import java.util.LinkedList;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

/**
 * Thread to render audio buffers in to a device.
 *
 */
public class MTAudioRenderThread extends Thread {

    public final static Logger log = Logger.getLogger(MTAudioRenderThread.class);

    /**
     * Output device that run writes to; its media time decides when the next buffer is written.
     */
    private MTAudioOutput device;
    /**
     * Supplies the sample rate, channel count and sample size used to size silence buffers.
     */
    private AudioFormat audioFormat;

    /**
     * Total duration of the buffers in the waiting queue. add raises it; run lowers it when it
     * takes or drops a buffer and raises it when it inserts silence. Every change is made under
     * lock.
     */
    private long queueDurationInNano = 0;

    // TODO - Check: might be faster to use sample number?
    private long writeDurationInNano = 0;
    /**
     * Device media time at which run writes the next buffer. It starts as the first pre-written
     * buffer's duration and then advances by one buffer duration per write.
     */
    private long nextWritePositionInNano = 0;

    // Used to stop the thread
    private volatile boolean isStreaming = true;

    /**
     * Timestamp of the last non-silence buffer removed from the play queue, which is the last real
     * buffer the device has moved past. getPositionInNano reports it.
     */
    private long timeStampPositionInNano = 0;
    /**
     * Length of every inserted silence buffer, taken from the first added buffer with a nonzero
     * duration. It is also the single-buffer step used for emergency refills.
     */
    private long bufferDurationForSilence = 0;

    /** Buffer waiting to be played */
    private LinkedList<Buffer> waitingQueue = new LinkedList<Buffer>();

    /** Already played buffer */
    private LinkedList<Buffer> playQueue = new LinkedList<Buffer>();

    /**
     * add takes one pooled buffer for each incoming buffer, and run releases buffers back to the
     * pool after they are played or dropped.
     */
    private MTBufferPool poolBuffers = new MTBufferPool(40, 8192);

    /** Synchronized access to the audio queue */
    private Object lock = new Object();

    /**
     * Set only by run, after pre-buffering; add reads it to decide whether to throttle the
     * producer.
     */
    private boolean isStarted = false;

    // Threshold for the audio buffering
    private static final long THRESHOLD_EMERGENCY = 50;

    /**
     * Upper limit, in ms, on the waiting queue. add discards any incoming buffer that would push
     * the total past it.
     */
    private static final long THRESHOLD_MAX = 1200;

    /**
     * Queue level in ms at which run starts the device, and from which add pauses the producer
     * before start.
     */
    private static final long THRESHOLD_START_IN_MS = 600;

    /**
     * LO, TARGET and HI form the band for the periodic rate check: a mean queue level below 300 ms
     * or above 500 ms is corrected to 400 ms.
     */
    private static final long THRESHOLD_LO_IN_MS = 300;

    private static final long THRESHOLD_TARGET_IN_MS = 400;

    private static final long THRESHOLD_HI_IN_MS = 500;

    // Pre-load duration before starting to play audio
    private static final long START_DURATION_IN_MS = 200;

    private static final long ONE_MS_IN_NANO = 1000000;

    /**
     * Check audio bufferization and generate a resynchronization command if
     * required
     */
    private static final long RATE_CHECK_PERIOD_IN_MS = 10000;

    /**
     * Checking-period for the audio thread
     */
    private static final long THREAD_CHECK_PERIOD_IN_MS = 10;

    /**
     * Delay to apply to the audio in order to match the video.
     */
    private long audioDelayInNano = 0;

    /**
     * Only stores the device and format. start must be called to run the playback loop; add may be
     * called before that to fill the queue.
     */
    public MTAudioRenderThread(MTAudioOutput inDevice, AudioFormat inFormat) {
        this.device = inDevice;
        this.audioFormat = inFormat;
    }

    /**
     * Add a new audio buffer to the queue.
     *
     * @param inBufferToStore
     *            audio buffer to add
     */
    public void add(Buffer inBufferToStore) {

        // TODO: Translate duration in buffer size ?
        long nextDurationInNano = inBufferToStore.getDuration();

        // Copy of the queue total taken inside the lock, so the throttle check below does not read
        // the shared total.
        long lastQueueDuration = 0;

        synchronized (lock) {

            // Example: with 1190 ms queued, a 20 ms buffer would make 1210 ms, which is above the
            // limit, so it is dropped and nothing changes. A 10 ms buffer would fit exactly.
            if ((queueDurationInNano + nextDurationInNano) > (THRESHOLD_MAX * ONE_MS_IN_NANO)) {

                log.info("AUDIO QUEUE: ADD   SEQ = " + inBufferToStore.getSequenceNumber() + ", QUEUE DURATION = "
                        + (queueDurationInNano / ONE_MS_IN_NANO) + ", NEXT DURATION = " + (nextDurationInNano / ONE_MS_IN_NANO)
                        + ", OVERFLOW QUEUE FULL, SKIPPING");

                return;
            }

            queueDurationInNano += nextDurationInNano;

            // The first nonzero duration fixes the silence length for the whole stream; later
            // buffers of other lengths do not change it.
            if (bufferDurationForSilence == 0) {
                bufferDurationForSilence = nextDurationInNano;
            }

            Buffer storedBuffer = poolBuffers.get();

            poolBuffers.fullBufferCopy(inBufferToStore, storedBuffer);

            waitingQueue.add(storedBuffer);

            log.debug("AUDIO QUEUE: ADD   SEQ = " + inBufferToStore.getSequenceNumber() + ", DURATION = "
                    + (nextDurationInNano / ONE_MS_IN_NANO) + ", WQ = " + waitingQueue.size() + ", PQ = " + playQueue.size()
                    + ", POOL = " + poolBuffers.allocSize() + ", TOTAL = " + (queueDurationInNano / ONE_MS_IN_NANO));

            lastQueueDuration = queueDurationInNano;
        }

        // Block writing to avoid filling the queue
        if ((!isStarted) && (lastQueueDuration >= (THRESHOLD_START_IN_MS * ONE_MS_IN_NANO))) {
            // Before playback starts, each add with 600 ms or more queued sleeps 10 ms. This slows
            // the producer so the queue does not hit the 1200 ms limit while run prepares the
            // device. After start there is no pause.
            try {
                Thread.sleep(THREAD_CHECK_PERIOD_IN_MS);
            } catch (InterruptedException ex) {
                // Ignored
            }
        }
    }

    @Override
    public void run() {

        log.debug("AUDIO QUEUE: THREAD STARTING");

        // High priority keeps device writes from being held back by the producer thread or other
        // threads.
        setPriority(MAX_PRIORITY);
        // Set thread priority to a high level, queue is supposed to be write by another,
        // java thread.

        long rateCheckMarkTime = 0;
        // queueSizeSum and queueSizeCout accumulate the queue total sampled each time a buffer is
        // taken for writing; the rate check averages and clears them.
        long queueSizeSum = 0;
        long queueSizeCout = 0;

        try {
            // Once started, each pass writes at most one buffer and then sleeps 10 ms, so the loop
            // exits within about one pass after cancel clears isStreaming.
            while (isStreaming) {

                if (isStarted) {

                    long devicePosInNano = device.getMediaNanoseconds();

                    //
                    // Check next audio write
                    //
                    if (devicePosInNano >= nextWritePositionInNano) {

                        Buffer storedBuffer = null;

                        // The play queue head is the oldest written buffer. Reaching the write
                        // position means the device has passed it, so it is removed here and
                        // returned to the pool further down.
                        if (playQueue.size() > 0) {

                            storedBuffer = playQueue.remove();

                            // Silence carries no media time: the position stays on the last real buffer.
                            if ((storedBuffer.getFlags() & Buffer.FLAG_SILENCE) == 0) {
                                timeStampPositionInNano = storedBuffer.getTimeStamp();
                            }

                            log.debug("AUDIO QUEUE: POSITION UPDATE, SEQ = " + storedBuffer.getSequenceNumber() + ", TS = "
                                    + (storedBuffer.getTimeStamp() / ONE_MS_IN_NANO) + ", DEVICE POS = "
                                    + (devicePosInNano / ONE_MS_IN_NANO));
                        }

                        // A positive resyncDelayInNano means silence to insert, a negative one
                        // means queued audio to drop, and zero means no correction.
                        long resyncDelayInNano = 0;
                        Buffer nextBuffer = null;
                        long nextDurationInNano = 0;

                        synchronized (lock) {

                            //
                            // Start new reading from the audio buffer
                            //

                            //
                            // Check size status, if too low requires additionnal data with disturbing the stream
                            //

                            long timeNow = System.currentTimeMillis();

                            long rateCheckDelay = 0;

                            // If the clock reads earlier than the last mark, the delay stays 0 and
                            // no rate check runs.
                            if (timeNow > rateCheckMarkTime) {
                                rateCheckDelay = timeNow - rateCheckMarkTime;
                            }

                            // The first check comes 10 s after playback starts, because
                            // rateCheckMarkTime is set at start.
                            if (rateCheckDelay >= RATE_CHECK_PERIOD_IN_MS) {

                                // This is the mean of queueDurationInNano, sampled right after
                                // each buffer is taken for writing since the last rate check.
                                // No buffer taken in the period (stream stalled) counts as an empty queue.
                                long queueSizeMeanValue = queueSizeCout > 0 ? queueSizeSum / queueSizeCout : 0;

                                queueSizeSum = 0;
                                queueSizeCout = 0;

                                // Example: a mean of 200 ms gives a delay of 400 - 200 = 200 ms of
                                // silence, which is ten buffers of 20 ms. A stalled period (mean
                                // 0) gives 400 ms.
                                if (queueSizeMeanValue < (THRESHOLD_LO_IN_MS * ONE_MS_IN_NANO)) {

                                    // Resync buffer level
                                    resyncDelayInNano = (THRESHOLD_TARGET_IN_MS * ONE_MS_IN_NANO) - queueSizeMeanValue;

                                    log.warn("AUDIO QUEUE: RATE CHECK - LO THRESHOLD REACHED, LO = "
                                            + (queueSizeMeanValue / ONE_MS_IN_NANO) + ", DELAY = "
                                            + (resyncDelayInNano / ONE_MS_IN_NANO));

                                } else if (queueSizeMeanValue > (THRESHOLD_HI_IN_MS * ONE_MS_IN_NANO)) {

                                    // Skip buffer level exceed
                                    resyncDelayInNano = (THRESHOLD_TARGET_IN_MS * ONE_MS_IN_NANO) - queueSizeMeanValue;

                                    // Example: a mean of 700 ms gives 400 - 700 = -300 ms, so
                                    // buffers are dropped from the waiting queue until at least
                                    // 300 ms has been removed.
                                    log.warn("AUDIO QUEUE: RATE CHECK - HI THRESHOLD REACHED, HI = "
                                            + (queueSizeMeanValue / ONE_MS_IN_NANO) + ", DELAY = "
                                            + (resyncDelayInNano / ONE_MS_IN_NANO));
                                } else {
                                    log.info("AUDIO QUEUE: RATE CHECK OK, QUEUE MEAN VALUE = " + (queueSizeMeanValue / ONE_MS_IN_NANO)
                                            + ", POOL = " + poolBuffers.allocSize());
                                }

                                // The mark moves only when a check runs, so each period counts
                                // from the last check.
                                rateCheckMarkTime = timeNow;

                            } else if (queueDurationInNano < (THRESHOLD_EMERGENCY * ONE_MS_IN_NANO)) {
                                // Between checks, a queue under 50 ms gets one silence buffer per
                                // pass so it does not run dry. This path leaves the mean counters
                                // untouched.
                                resyncDelayInNano = bufferDurationForSilence;
                            }

                            // The played buffer is released under the lock because add also takes
                            // buffers from the pool.
                            if (storedBuffer != null) {
                                poolBuffers.release(storedBuffer);
                                storedBuffer = null;
                            }

                            if (resyncDelayInNano > 0) {

                                // Delay apply on audio stream
                                // To be added to the queueDurationInNano

                                //
                                // TODO: Replace with playback notification
                                //
                                int delayInSamples = (int) (bufferDurationForSilence
                                        * audioFormat.getSampleRate() /
                                        1E9 + 0.5);
                                // Example: 20 ms at 44100 Hz rounds to 882 samples; stereo 16-bit
                                // gives 882 × 2 × 2 = 3528 bytes. Every silence buffer has this
                                // size, whatever the total delay is.
                                int delayInBytes = delayInSamples * audioFormat.getChannels() * (audioFormat.getSampleSizeInBits() >> 3);

                                // Whole silence buffers are added until they cover the delay, so
                                // the total rounds up. For a 50 ms delay, positions 0, 20 and 40
                                // each add one 20 ms buffer, inserting 60 ms.
                                for (long resyncPos = 0; resyncPos < resyncDelayInNano; resyncPos += bufferDurationForSilence) {

                                    Buffer silenceBuffer = poolBuffers.get();

                                    byte[] silenceData = (byte[]) silenceBuffer.getData();
                                    // A pooled array may be shorter than the silence length, in
                                    // which case a larger array replaces it on that buffer. Only
                                    // the first delayInBytes bytes are zeroed and played.
                                    if (silenceData.length < delayInBytes) {
                                        silenceData = new byte[delayInBytes + 1024];
                                        silenceBuffer.setData(silenceData);
                                    }

                                    for (int pos = 0; pos < delayInBytes; pos++) {
                                        silenceData[pos] = 0;
                                    }

                                    // Initiate new buffer
                                    silenceBuffer.setFlags(Buffer.FLAG_SILENCE);
                                    // These zero values would reset the reported position, which
                                    // is why run tests FLAG_SILENCE before using a play queue
                                    // buffer's timestamp.
                                    silenceBuffer.setSequenceNumber(0);
                                    silenceBuffer.setTimeStamp(0);
                                    silenceBuffer.setOffset(0);
                                    silenceBuffer.setLength(delayInBytes);
                                    silenceBuffer.setDuration(bufferDurationForSilence);

                                    // Silence counts toward the queue total like real audio, so it
                                    // also feeds the next mean and the 1200 ms limit in add.
                                    queueDurationInNano += bufferDurationForSilence;

                                    // Add silence buffer into queue
                                    waitingQueue.add(silenceBuffer);

                                    log.info("AUDIO QUEUE: PLAYING SILENCE" + ", DUR = " + (bufferDurationForSilence / ONE_MS_IN_NANO)
                                            + ", WQ = " + +(waitingQueue.size()) + ", TOTAL = " + (queueDurationInNano / ONE_MS_IN_NANO));
                                }

                            } else if (resyncDelayInNano < 0) {

                                // Skip buffer delay generate
                                while (resyncDelayInNano < 0 && waitingQueue.size() > 0) {
                                    // Need to skip the next buffer
                                    Buffer flushBuffer = waitingQueue.remove();

                                    long flushDurationInNano = flushBuffer.getDuration();

                                    queueDurationInNano -= flushDurationInNano;
                                    // Dropping moves the delay toward zero in whole buffers and
                                    // can overshoot. For example, -30 ms with 20 ms buffers drops
                                    // two and ends at +10 ms, which is discarded. The loop also
                                    // stops when the queue empties.
                                    resyncDelayInNano += flushDurationInNano;

                                    // Dropped buffers go straight back to the pool because they
                                    // are never written.
                                    poolBuffers.release(flushBuffer);

                                    log.info("AUDIO QUEUE: SKIPPING NEXT BUFFER, DUR = " + (flushDurationInNano / ONE_MS_IN_NANO)
                                            + ", WQ = " + waitingQueue.size() + ", PQ = " + playQueue.size() + ", POOL = "
                                            + poolBuffers.allocSize());
                                }
                            }

                            // Get the next buffer to play, if any.
                            if (waitingQueue.size() > 0) {
                                nextBuffer = waitingQueue.remove();

                                nextDurationInNano = nextBuffer.getDuration();

                                queueDurationInNano -= nextDurationInNano;

                                // The sample is taken after removing the buffer to write, so the
                                // mean measures what remains queued behind the device.
                                queueSizeSum += queueDurationInNano;
                                queueSizeCout++;
                            } else {
                                log.warn("AUDIO QUEUE: EMPTY AUDIO QUEUE, NO MORE DATA TO PLAY");
                            }
                        }

                        // Play next audio buffer
                        if (nextBuffer != null) {
                            // The write happens after the lock is released, so add is not held
                            // waiting on the device.
                            byte[] nextData = (byte[]) nextBuffer.getData();
                            int len = device.write(nextData, nextBuffer.getOffset(), nextBuffer.getLength());
                            // A short write is only logged; the buffer still goes to the play
                            // queue and the timing advances as if it were fully written.
                            if (len != nextBuffer.getLength()) {
                                log.error("AUDIO QUEUE: Invalid write size, buffer size = " + nextBuffer.getLength() + ", len = " + len);
                            }

                            writeDurationInNano += nextDurationInNano;

                            // The write point advances by the duration of the oldest buffer still
                            // in the device, which is the next one the device will finish, rather
                            // than the one just written. With equal-length buffers both give the
                            // same step.
                            if (playQueue.size() > 0) {
                                long nextBufferDelayInNano = playQueue.peek().getDuration();

                                nextWritePositionInNano += nextBufferDelayInNano;
                            } else {
                                // No buffer pending in the device, advance by the written buffer
                                nextWritePositionInNano += nextDurationInNano;
                            }

                            // Written buffers stay in the play queue, not the pool, until a later
                            // pass finds the device past them.
                            playQueue.add(nextBuffer);

                            log.debug(
                                    "AUDIO QUEUE: WRITE SEQ = " + nextBuffer.getSequenceNumber() + ", DURATION = "
                                            + (nextDurationInNano / ONE_MS_IN_NANO) + ", POS = "
                                            + (writeDurationInNano / ONE_MS_IN_NANO) + ", TS = "
                                            + (nextBuffer.getTimeStamp() / ONE_MS_IN_NANO) + ", WQ = " + waitingQueue.size()
                                            + ", PQ = " + playQueue.size() + ", POOL = " + poolBuffers.allocSize() + ", DEVICE = "
                                            + device.bufferAvailable() + ", NEXT = " + (nextWritePositionInNano / ONE_MS_IN_NANO)
                                            + ", TOTAL = " + (queueDurationInNano / ONE_MS_IN_NANO));
                        }
                    }

                } else {

                    //
                    // Wait enough data to be buffered in the queue before starting the stream
                    //
                    if ((queueDurationInNano >= (THRESHOLD_START_IN_MS * ONE_MS_IN_NANO))) {

                        //
                        // Starting audio playback
                        //
                        device.resume();

                        log.info("AUDIO QUEUE: DEVICE STARTED");

                        // Pre-buffering buffers
                        while ((writeDurationInNano < (START_DURATION_IN_MS * ONE_MS_IN_NANO) && (waitingQueue.size() > 0))) {

                            Buffer nextBuffer = null;
                            long nextDurationInNano = 0;

                            synchronized (lock) {

                                // Pre-buffering writes buffers back to back with no
                                // device-position check and no mean sampling, until 200 ms is
                                // written; with 20 ms buffers that is ten writes.
                                nextBuffer = waitingQueue.remove();

                                nextDurationInNano = nextBuffer.getDuration();

                                queueDurationInNano -= nextDurationInNano;
                            }

                            byte[] nextData = (byte[]) nextBuffer.getData();
                            int len = device.write(nextData, nextBuffer.getOffset(), nextBuffer.getLength());
                            // A failed write returns the buffer to the pool and does not count
                            // toward the 200 ms, so the loop moves on to the next buffer.
                            if (len == nextBuffer.getLength()) {
                                writeDurationInNano += nextDurationInNano;

                                // The first write point is the end of the first buffer; after
                                // that, the started branch advances it by one buffer per write.
                                if (nextWritePositionInNano == 0) {
                                    // First audio buffer, set the next write position accordingly
                                    nextWritePositionInNano = nextDurationInNano;
                                }

                                playQueue.add(nextBuffer);
                                log.debug("AUDIO QUEUE: WRITE SEQ = " + nextBuffer.getSequenceNumber() + ", DURATION = "
                                        + (nextDurationInNano / ONE_MS_IN_NANO) + ", POS = " + (writeDurationInNano / ONE_MS_IN_NANO)
                                        + ", TS = " + (nextBuffer.getTimeStamp() / ONE_MS_IN_NANO) + ", DELAY = "
                                        + (audioDelayInNano / ONE_MS_IN_NANO) + ", PQ = " + playQueue.size() + ", DEVICE = "
                                        + device.bufferAvailable());
                            } else {
                                log.error("AUDIO QUEUE: (START) Invalid write size, buffer size = " + nextBuffer.getLength()
                                        + ", len = " + len);
                                synchronized (lock) {
                                    poolBuffers.release(nextBuffer);
                                }
                            }
                        }

                        // Start is set after the loop, whether it ended at 200 ms or on an empty
                        // waiting queue.
                        isStarted = true;

                        // Init the rate check delay to avoid detection of rate variation during audio buffering start.
                        rateCheckMarkTime = System.currentTimeMillis();

                        log.debug("AUDIO QUEUE: -------------- STREAMING STARTED -------------- ");
                    }
                }

                // The sleep sets the polling step: a write is issued up to about 10 ms after the
                // device passes the write point. An interrupt is only logged, and the loop
                // continues while isStreaming holds.
                try {
                    Thread.sleep(THREAD_CHECK_PERIOD_IN_MS);
                } catch (InterruptedException ex) {
                    log.debug("AUDIO QUEUE: Thread sleep interrupted");
                }
            }

        } catch (Exception ex) {
            log.error("AUDIO QUEUE: Exception caught ", ex);
        }

        log.debug("AUDIO QUEUE: THREAD LEAVING");
    }

    /**
     * Stop this render thread.
     */
    public void cancel() {
        // run sees the volatile flag on its next loop check. join waits at most 5 s, so cancel can
        // return while the thread is still running.
        isStreaming = false;
        try {
            super.join(5000);
        } catch (InterruptedException ex) {
            log.error("Failed to stop audio render thread: " + ex.toString());
        }
    }

    /**
     * Returns the timestamp of the last real buffer the device has passed, shifted by the audio
     * delay. The field starts at 0, so before any buffer passes the result is just the delay; the
     * device time is used only for a negative timestamp.
     */
    public long getPositionInNano() {
        if (timeStampPositionInNano >= 0) {
            return timeStampPositionInNano + audioDelayInNano;
        } else {
            return device.getMediaNanoseconds() + audioDelayInNano;
        }
    }

    /**
     * Stores the offset and returns it. It changes only the reported position and the
     * pre-buffering log, not the queued audio.
     */
    public long setAudioDelayInNano(long inDelay) {

        audioDelayInNano = inDelay;

        return audioDelayInNano;
    }

    public long getAudioDelayInNano() {
        return audioDelayInNano;
    }

    /**
     * Empty; no queue, pool or position state is cleared here.
     */
    protected void reset() {
    }
}
