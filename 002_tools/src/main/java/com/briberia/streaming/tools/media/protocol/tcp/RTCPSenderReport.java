/*
 * Parses a received RTCP compound packet held as raw bytes and exposes it through the JMF
 * SenderReport interface. The constructor only stores the array, so parseData must run before the
 * getters or toString return anything but zero. parseData reads a sender report (type 200) first,
 * then, if bytes remain, one following source description (type 202) and keeps its first item.
 * Participant, stream, feedback and feedback-report accessors all return null.
 */
package com.briberia.streaming.tools.media.protocol.tcp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.media.rtp.Participant;
import javax.media.rtp.RTPStream;
import javax.media.rtp.rtcp.Feedback;
import javax.media.rtp.rtcp.SenderReport;
import javax.media.rtp.rtcp.SourceDescription;

import org.apache.log4j.Logger;

/**
 * 
 * Real Time Control Protocol Sender Report
 * 
 */
public class RTCPSenderReport implements SenderReport {
	
	private final static Logger log = Logger.getLogger(RTCPSenderReport.class);

	private byte      reportData[];
	private long      ssrc;
	private long      ntptimestampmsw;
	private long      ntptimestamplsw;
	private long      rtptimestamp;
	private long      packetcount;
	private long      octetcount;
	private Vector<SourceDescription>  vecSrcDesc; 
	
	public RTCPSenderReport(byte inReportData[]){
		reportData = inReportData;
	    vecSrcDesc = new Vector<SourceDescription>();
	}
	
	public void parseData(){
	    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(reportData, 0, reportData.length));
	    int remainingSize = reportData.length;
	    
		try {
			// The first byte (version, padding and report count) is read only to advance the
			// stream.
			datainputstream.readUnsignedByte();
	            
			int type = datainputstream.readUnsignedByte() & 0xff;
	            
			// The header length counts 32-bit words minus one.
			int length = datainputstream.readUnsignedShort() & 0xffff;
	        if(type == 200) {
	        	// sender report
				length = length * 4 + 4;
	            // 28 bytes are consumed by the header and the six ints read below.
	            int readSize = 28;
	            ssrc = datainputstream.readInt() & 0xffffffffL; // unsigned 32-bit ssrc field
	            ntptimestampmsw = datainputstream.readInt() & 0xffffffffL; // unsigned 32b ntp msw
	            ntptimestamplsw = datainputstream.readInt() & 0xffffffffL; // unsigned 32b ntp lsw
				rtptimestamp = datainputstream.readInt() & 0xffffffffL; // unsigned 32b rtp timestamp
				packetcount = datainputstream.readInt() & 0xffffffffL; // unsigned 32b packet count
				octetcount = datainputstream.readInt() & 0xffffffffL;  // unsigned 32b octet count

				// Skips any report blocks in 4-byte steps, e.g. a length of 12 gives 52 bytes, so
				// six more ints are skipped.
				while(length > readSize){
					datainputstream.readInt();
					readSize = readSize + 4;
				}
				// remainingSize shrinks only when the first packet is a sender report; otherwise
				// the next read still starts right after the first 4-byte header.
				remainingSize -= length;
	        }
		} catch (IOException ex) {
			// Short data ends parsing here, and fields read so far keep their values.
			log
			.warn("RTCP SR (sender report) packet - invalid SR data"
					+ ", ex = " + ex.toString());
		}
		
		if(remainingSize > 0) {
			try {
				datainputstream.readUnsignedByte();
				int type = datainputstream.readUnsignedByte() & 0xff;			
				int length = datainputstream.readUnsignedShort() & 0xffff;
        
				// Only the first item of the first chunk is kept; the chunk's 4-byte source
				// identifier is read and dropped.
				if(type == 202) { // source description	        	
					length = length * 4 + 4;
					datainputstream.readInt();
					int srcItemType = datainputstream.readUnsignedByte() & 0xff;
					int srcItemLength = datainputstream.readUnsignedByte() & 0xff;
					byte [] srcItemData = new byte[srcItemLength];
					datainputstream.read(srcItemData);

					// The item bytes become a String using the platform default charset.
					SourceDescription  srcDesc = new SourceDescription(srcItemType, new String(srcItemData), 1, false);

					vecSrcDesc.add(srcDesc);
				}

			} catch (IOException ex) {
				log
				.warn("RTCP SR (sender report) packet - invalid SR data"
						+ ", ex = " + ex.toString());
			}
		}
	}

	@Override
	public String toString(){
		String srString = 
			"\tRTCP SR (sender report) packet for sync source " + ssrc + "\n" +
			"\t\tNTP timestampMSW: " + ntptimestampmsw + "\n" +
			"\t\tNTP timestampLSW: " + ntptimestamplsw + "\n" +
			"\t\tRTP timestamp: " + rtptimestamp + "\n" +
			"\t\tnumber of packets sent: " + packetcount + "\n" +
			"\t\tnumber of octets (bytes) sent: " + octetcount + "\n";

		// Only the first stored description is appended.
		if(vecSrcDesc.size() > 0) {
			return srString + vecSrcDesc.get(0).getDescription();
		}
		else
			return srString;
	}

	/**
	 * Returns the SSRC  
	 */
	public long getSSRC() {
		 return ssrc;
	}

	/**
	 * Returns the Source Description for this sender.
	 */
	public Vector getSourceDescription() {
		return vecSrcDesc;
	}

	/**
	 * Returns the NTP Timestamp LSW 
	 */
	public long getNTPTimeStampLSW() {
		return ntptimestamplsw;
	}

	/**
	 * Returns the NTP Timestamp MSW 
	 */
	public long getNTPTimeStampMSW() {
		return ntptimestampmsw;
	}

	/**
	 * Returns the RTP Timestamp 
	 */
	public long getRTPTimeStamp() {
		return rtptimestamp;
	}

	/**
	 * Returns the Sender Byte Count 
	 */
	 public long getSenderByteCount() {
		return octetcount;
	 }

	/**
	 * Returns the Sender Packet Count 
	 */
	 public long getSenderPacketCount() {
		return packetcount;
	 }


 	/**
 	 * Report blocks are skipped during parsing, so none are returned.
 	 */
 	public Vector getFeedbackReports() {
		return null;
 	}

 	/**
 	 * Not Used .. 
 	 */
 	public Participant getParticipant() {
 		 return null;
 	}

 	/**
 	 * Not Used ..
 	 */
 	public Feedback getSenderFeedback(){
 		 return null;
 	}

 	/**
 	 * Not Used ..
 	 */
  	public RTPStream getStream() {
 		 return null;
 	}
  	

}
