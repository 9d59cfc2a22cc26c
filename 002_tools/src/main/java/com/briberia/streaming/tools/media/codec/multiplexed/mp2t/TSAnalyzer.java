/*
 * Scans MPEG-2 transport stream buffers to collect one complete PES packet for each
 * elementary-stream PID, and estimates each PID's buffering delay as the gap between that packet's
 * PTS and the latest PCR. extractNextUnits finds 188-byte packets by their sync byte, parses each
 * one into the shared tsPacket and passes it to writeData, which builds up payloads per PID in
 * mapPESPackets. A PID counts as found when a new payload-unit start arrives after data has
 * already been gathered for it. Callers feed successive buffers until extractNextUnits returns
 * true, then read results through getPESPackets and getBufferDelay.
 */
package com.briberia.streaming.tools.media.codec.multiplexed.mp2t;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.media.Buffer;

import org.apache.log4j.Logger;

/**
 * MPEG2-TS analyzer
 * 
 */
public class TSAnalyzer {

    private static final Logger log = Logger.getLogger(TSAnalyzer.class);
    /**
     * PES packets being assembled, keyed by PID; an entry is created on the first packet of a
     * non-reserved PID and is never removed.
     */
    protected Map<Integer, PESPacket> mapPESPackets = new HashMap();
    protected int extractBufferInc = 1;
    protected TSPacket tsPacket = new TSPacket();
    protected boolean isCompleted = false;
    /**
     * Once a PID is added here, writeData ignores any further packets for it.
     */
    protected Set<Integer> setFoundPIDs = new HashSet();
    protected Map<Integer, Long> mapDelays = new HashMap();
    /**
     * Byte totals: above 512 KiB the scan may stop once every PID seen is complete, and above 2
     * MiB (2097152) it stops regardless.
     */
    private final int MINIMUM_SIZE_CHECK = 524288;
    private final int MAXIMUM_SIZE_CHECK = 2097152;
    private int totalSizeCheck = 0;
    private int targetPidCount = 0;
    /**
     * Stays -1 until the first PCR is seen, and is shared across all PIDs.
     */
    private long lastPCR = -1;

    public TSAnalyzer(int targetPidCount) {
        this.targetPidCount = targetPidCount;
    }

    public Collection<PESPacket> getPESPackets() {
        return mapPESPackets.values();
    }

    public long getBufferDelay(int inPID) {
        Long delay = mapDelays.get(inPID);
        // Returns 0 when no delay was recorded for the PID.
        return delay != null ? delay : 0;
    }

    public boolean extractNextUnits(Buffer inBuffer) {
        // Starts by searching byte by byte; the step becomes 188 once two sync bytes 188 apart
        // confirm alignment.
        int searchIncrement = extractBufferInc;
        byte[] extractData = (byte[]) inBuffer.getData();
        int extractDataSize = inBuffer.getLength();
        int extractDataOff = inBuffer.getOffset();


        boolean isOutOfData = false;
        // 188 = TS packet size, 71 (0x47) = TS sync byte
        boolean dataIsSynched = (searchIncrement == 188);
        boolean isSinglePacket = extractDataSize == 188;

        // Only positions with a whole 188-byte packet left are scanned.
        for (int position = 0; ((position + 188) <= inBuffer.getLength()) && !isOutOfData; position += searchIncrement) {
            if (extractData[extractDataOff + position] == 71) {
                if (!isSinglePacket) {
                    if (searchIncrement != 188) {
                        // The strict < means a candidate whose following packet would start
                        // exactly at the buffer end cannot be confirmed. For example, an unaligned
                        // sync byte at 188 in a 376-byte buffer gives 376 < 376 false, so scanning
                        // stops there.
                        if (position + 188 < extractDataSize) {
                            if (extractData[extractDataOff + position + 188] == 71) {
                                searchIncrement = 188;
                                dataIsSynched = true;
                            }
                        } else {
                            isOutOfData = true;
                        }
                    }
                } else {
                    // A buffer of exactly one packet is accepted on its sync byte alone.
                    searchIncrement = 188;
                    dataIsSynched = true;
                }

                if (dataIsSynched) {
                    boolean isOk = tsPacket.assignData(extractData, extractDataOff + position);
                    assert (isOk);
                    writeData(tsPacket);
                }
            } else {
                // A missing sync byte drops alignment and returns to the single-byte search.
                searchIncrement = 1;
                dataIsSynched = false;
            }
        }

        // Counts every byte offered, whether or not it parsed.
        totalSizeCheck += inBuffer.getLength();
        
        // The conditions are checked in priority order.
        if (setFoundPIDs.size() == targetPidCount) {
            log.debug("extractNextUnits -> 2 tracks found, stopping, total size checked = " + totalSizeCheck);
            isCompleted = true;
        } else if (totalSizeCheck > MAXIMUM_SIZE_CHECK) {
            log.debug("extractNextUnits -> Max size check acheived, stopping, total size checked = " + totalSizeCheck);
            isCompleted = true;
        } else if (totalSizeCheck > MINIMUM_SIZE_CHECK && mapPESPackets.size() == setFoundPIDs.size()) {
            log.debug("extractNextUnits -> All pids analyzed, stopping, total size checked = " + totalSizeCheck);
            isCompleted = true;
        }

        return isCompleted;
    }

    /**
     * Writes the data
     * 
     * @param inTSPacket the packet
     * 
     * @return the payload size
     */
    private int writeData(TSPacket inTSPacket) {

        // Packets flagged with a transport error are discarded.
        if (inTSPacket.transport_error_indicator()) {
            return 0;
        }

        int pid = inTSPacket.PID();
        int payloadSize = 0;

        // Skips PIDs 0x00-0x1F, which carry reserved tables, and the 0x1FFF null PID.
        if (pid > 0x1F && pid != 0x1FFF) {

            if (!mapPESPackets.containsKey(pid)) {
                log.debug("NEW PES PID FOUND: " + pid);
                mapPESPackets.put(pid, new PESPacket(pid));
            }

            if (!setFoundPIDs.contains(pid)) {

                PESPacket nextPack = mapPESPackets.get(pid);

                // A PCR is taken from any non-reserved PID that is still being assembled.
                if (inTSPacket.hasPCR()) {
                    lastPCR = inTSPacket.getPCR();
                    log.debug("PCR DETECTED = " + lastPCR);
                }

                int headerSize = inTSPacket.getHeaderSize();

                if (inTSPacket.payload_unit_start_indicator()) {

                    log.debug("START INDICATOR PES PID FOUND: " + pid);

                    // A start indicator closes the previous PES packet, while the very first start
                    // only opens one.
                    if (nextPack.size() > 0) {
                        log.debug("PES PID COMPLETED: " + pid);
                        setFoundPIDs.add(pid);

                        if (!mapDelays.containsKey(pid)) {
                            long lastPTS = nextPack.getPTS();
                            // The delay compares the PTS of the packet just completed against the
                            // latest PCR, and is kept only when positive.
                            if (lastPTS > lastPCR) {
                                long delay = lastPTS - lastPCR;
                                log.debug("BUFFER DELAY [" + pid + "] = " + delay);
                                mapDelays.put(pid, delay);
                            }
                        }
                    }

                    // Reset must come before append so that the new unit starts empty.
                    nextPack.reset();

                    if (inTSPacket.getPayloadSize() > 0) {
                        try {
                            nextPack.append(inTSPacket.data, inTSPacket.dataOffset + headerSize, inTSPacket.getPayloadSize(), inTSPacket.continuity_counter());
                        } catch (IllegalArgumentException ex) {
                            log.debug("PES PID INVALID DATA: " + pid);
                            //-invalid data, not alligned
                            nextPack.reset();
                        }
                    }
                } else {
                    // Continuation payloads are appended only after a start has been seen, so
                    // packets joined mid-unit are dropped.
                    if (nextPack.size() > 0 && inTSPacket.getPayloadSize() > 0) {
                        try {
                            nextPack.append(inTSPacket.data, inTSPacket.dataOffset + headerSize, inTSPacket.getPayloadSize(), inTSPacket.continuity_counter());
                        } catch (IllegalArgumentException ex) {
                            log.debug("PES PID INVALID DATA: " + pid);
                            //-invalid data, not alligned
                            nextPack.reset();
                        }
                    }
                }
            }
        }

        return payloadSize;
    }
}
