package com.briberia.streaming.tools.media.protocol.tcp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

public class RTCPReceiverReport {

	private final static Logger log = Logger
			.getLogger(RTCPReceiverReport.class);

	private long			clientSSRC;
	private long			sourceSSRC;
	public int				fractionLost;
	public int				lostCount;
	public int				sequenceNumberCyclesCount;
	public int				highestSequenceNumberReceived;
	public int				jitter;
	public int				lastSRTimeStamp;
	public int				delaySinceLastSRTimeStamp;

	/**
	 * The fixed seed means each run hands out the same sequence of client SSRCs.
	 */
	static Random			generator = new Random(294830);

	public RTCPReceiverReport(long inSourceSSRC) {

		sourceSSRC = inSourceSSRC;
		// Masked to the low 32 bits so the value fits the unsigned 32-bit SSRC field.
		clientSSRC = generator.nextLong() & 0xffffffffL; // unsigned int
	}

	public byte[] generateReport() {
		// 32 bytes is the 4-byte RR header, the 4-byte client SSRC and one 24-byte report block;
		// the 4 framing bytes come on top, so the packet is 36 bytes.
		final int REPORT_SIZE = 32;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(baos);
		try {

			// interleaved frame header: 1byte '$', 1byte channel, 2bytes length
			dataoutputstream.writeByte(36);
			// Interleaved channel 1 carries this report.
			dataoutputstream.writeByte(1);
			dataoutputstream.writeShort(REPORT_SIZE);
			// RR header (common)
			// 1byte(V,P and RC=1), 1byte PT(type), 2bytes length,
			dataoutputstream.writeByte(0x81); // 0x81 hard coded version
			dataoutputstream.writeByte(0xC9); // 201 is receiver report
			// 32 / 4 - 1 = 7; this must change together with REPORT_SIZE.
			dataoutputstream.writeShort(7); // length in 32-bit words minus one

			byte[] clientSSRCBytes = new byte[4];
			clientSSRCBytes[0] = (byte) ((clientSSRC >> 24) & 0xff);
			clientSSRCBytes[1] = (byte) ((clientSSRC >> 16) & 0xff);
			clientSSRCBytes[2] = (byte) ((clientSSRC >> 8) & 0xff);
			clientSSRCBytes[3] = (byte) ((clientSSRC) & 0xff);
			// receiver's synchronisation source identifier
			dataoutputstream.writeByte(clientSSRCBytes[0]);
			dataoutputstream.writeByte(clientSSRCBytes[1]);
			dataoutputstream.writeByte(clientSSRCBytes[2]);
			dataoutputstream.writeByte(clientSSRCBytes[3]);

			byte[] sourceSSRCBytes = new byte[4];
			sourceSSRCBytes[0] = (byte) ((sourceSSRC >> 24) & 0xff);
			sourceSSRCBytes[1] = (byte) ((sourceSSRC >> 16) & 0xff);
			sourceSSRCBytes[2] = (byte) ((sourceSSRC >> 8) & 0xff);
			sourceSSRCBytes[3] = (byte) ((sourceSSRC) & 0xff);
			// synchronisation source identifier for received stream SSRC
			dataoutputstream.writeByte(sourceSSRCBytes[0]);
			dataoutputstream.writeByte(sourceSSRCBytes[1]);
			dataoutputstream.writeByte(sourceSSRCBytes[2]);
			dataoutputstream.writeByte(sourceSSRCBytes[3]);

			// fraction lost recalculated each report (8bits) and
			dataoutputstream.writeByte(fractionLost);
			// cumulative number of packets lost (signed) (24bits)
			dataoutputstream.writeByte((lostCount >> 16) & 0xff);
			dataoutputstream.writeByte((lostCount >> 8) & 0xff);
			dataoutputstream.writeByte(lostCount & 0xff);
			// extened highest sequence number received (32bits)
			dataoutputstream.writeShort(sequenceNumberCyclesCount);
			dataoutputstream.writeShort(highestSequenceNumberReceived);
			// interarrival jitter (32bits)
			dataoutputstream.writeInt(jitter);
			// last SR (LSR) (32bits) 0 default
			dataoutputstream.writeInt(lastSRTimeStamp);
			// delay since last SR (DLSR)(32bits) 0 default
			dataoutputstream.writeInt(delaySinceLastSRTimeStamp);
		} catch (IOException e) {
			e.printStackTrace();
			log
					.warn("RTCP RR (receiver report) packet - invalid RR data"
							+ ", ex = " + e.toString());
		}

		// Returns whatever was written before any exception; normally 36 bytes.
		return baos.toByteArray();

	}

}
