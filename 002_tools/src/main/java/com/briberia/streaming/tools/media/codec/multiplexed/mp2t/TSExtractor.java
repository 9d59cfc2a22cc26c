package com.briberia.streaming.tools.media.codec.multiplexed.mp2t;

import java.util.HashMap;
import java.util.Map;

import javax.media.Buffer;

import org.apache.log4j.Logger;

/**
 * TSExtractor.java
 */
public class TSExtractor extends PESNotifier 
{
    private static final Logger log = Logger.getLogger(TSExtractor.class);
    
    // PES packets under construction, by PID
    protected Map<Integer,PESPacket> mapPESPackets = new HashMap<Integer,PESPacket>();
    
    // resynchronisation default parameters
    protected int extractBufferInc = 1; // = distance between 2 positions of packet header test
    
    
    /**
     * One instance is reused for every packet. It only points into the caller's buffer, so it is
     * valid until the next assignData call or until that buffer is reused.
     */
    protected TSPacket tsPacket = new TSPacket(); // TSPacket extracted from input stream
    
    /**
     * Stays -1 until the first PCR arrives. PES packets are held back while it is not positive.
     */
    protected long lastPCR = -1;
    
    
    /**
     * constructor
     */
    TSExtractor() 
    {
    }	

    
    
    /**
     * registerListener
     * @param inPid
     * @param inListener
     */
    @Override
    synchronized void registerListener(int inPid, PESPacketListener inListener) 
    {
        // Registering a PID replaces any PES packet being built for it with an empty one.
        // writeData ignores PIDs that were never registered here.
        mapPESPackets.put( inPid, new PESPacket(inPid) );
        super.registerListener( inPid, inListener );
    }
    
        
    /**
     * extractNextUnits
     */
	int extractNextUnits(Buffer inBuffer) 
	{
	    // Scans inBuffer for 188-byte packets and passes each aligned one to writeData. The
	    // returned position, relative to the buffer offset, is where scanning stopped.
	    int position = 0; // position in inBuffer 
	    int searchIncrement = extractBufferInc; // number of shift bytes to search TSPacket sync bytes
	    byte[] extractData = (byte[]) inBuffer.getData(); // array of bytes from demultiplexer
	    int extractDataSize = inBuffer.getLength(); // length
	    int extractDataOff = inBuffer.getOffset(); // offset
	    
	    boolean isOutOfData = false;
	    // An initial increment of a full packet means alignment is already taken as known, so no
	    // confirming sync byte is checked.
	    boolean dataIsSynched = searchIncrement == TSPacket.TS_PACKET_SIZE;
	    boolean isSinglePacket = extractDataSize == TSPacket.TS_PACKET_SIZE;

         	    
	    // inc pointer to next sync. byte
	    for ( ; position + TSPacket.TS_PACKET_SIZE <= inBuffer.getLength() && ! isOutOfData ; position += searchIncrement ) 
	    {
	        // A missing sync byte drops back to a byte-by-byte search until alignment is found
	        // again.
	        if ( extractData[extractDataOff + position] != TSPacket.TS_SYNC_BYTE ) 
			{
	            searchIncrement = 1;
	            dataIsSynched = false;
			}
	        else 
			{
	            // if single packet then resync, else check next TSPacket.TS_SYNC_BYTE to define de increment value
	            if ( ! isSinglePacket ) 
				{
	                // if increment value is not already defined
	                if ( searchIncrement != TSPacket.TS_PACKET_SIZE ) 
					{
	                    // Alignment is confirmed only when a second sync byte sits exactly one
	                    // packet later. Example: 376 bytes with 0x47 at 0 and 188 give a step of
	                    // 188 and two packets. If no room is left to check, the scan stops.
	                    if ( position + TSPacket.TS_PACKET_SIZE < extractDataSize ) 
						{
	                        if ( extractData[extractDataOff + position + TSPacket.TS_PACKET_SIZE] == TSPacket.TS_SYNC_BYTE ) 
							{
	                            searchIncrement = TSPacket.TS_PACKET_SIZE;
	                            dataIsSynched = true;
							}
	                    }
	                    else 
						{
	                        isOutOfData = true;
	                        break;
	                    }
	                }
	            }
	            else 
				{
	                // A buffer of exactly one packet has no following sync byte to check, so its
	                // leading sync byte is accepted alone.
	                searchIncrement = TSPacket.TS_PACKET_SIZE;
	                dataIsSynched = true;
	            }
	            // extract data
	            if ( dataIsSynched ) 
				{
	                // The sync byte was just tested, so assignData cannot fail here.
	                boolean isOk = tsPacket.assignData( extractData, extractDataOff + position );
	                assert isOk;
	                writeData( tsPacket );
	            }
	        }
	    }
        
	    return position;
	}
	    
	    
    /**
     * writeData
     * @param inTSPacket
     */
    protected int writeData(TSPacket inTSPacket) 
	{
	    // ignore TSPacket if transport_error_indicator is not null
	    if ( inTSPacket.transport_error_indicator() ) 
		{
	        // Packets flagged with a transport error are dropped without touching the PES packet
	        // being built.
	        return 0;
	    }
	    else 
		{
	        int pid = inTSPacket.PID(); // get PID
	        int payloadSize = 0; 
	        
	        // ignore NULL_PACKET and unregistered PID
	        if ( pid != TSPacket.TS_NULL_PACKET && mapPESPackets.containsKey(pid) ) 
			{
	            PESPacket nextPack = mapPESPackets.get(pid); // current pes packet            
	            
	            // remember PCR if inTSPacket has one
	            if ( inTSPacket.hasPCR() ) 
				{
	                // Any registered PID that carries a PCR updates this single shared value.
	                this.lastPCR = inTSPacket.getPCR();
	                log.debug("TSExtract - PCR DETECTED = "+this.lastPCR);
	            }
	            int headerSize = inTSPacket.getHeaderSize(); // - get header size : offset of payload in current TSPacket 
	            if ( inTSPacket.payload_unit_start_indicator() ) 
				{ // start of pes packet contains in current TS packet
	                // A unit start completes the previous PES packet. It is broadcast only if
	                // bytes were collected and a positive PCR has been seen; otherwise it is
	                // dropped.
	                if ( nextPack.size() > 0 ) 
					{ // pes packet is not empty, broadcast to listeners
	                    nextPack.updateSequenceNumber();                                         
	                    if ( lastPCR > 0  ) 
						{ // pes are only sent once a PCR was detected
	                    	nextPack.setLastPCR( lastPCR );                            
	                    	super.broadcast( pid , nextPack );                            
	                    }                     
	                }
	                // The reset happens whether or not the previous packet was sent, so each new
	                // unit starts empty.
	                nextPack.reset(); // reset current pes packet
	                if ( inTSPacket.getPayloadSize() > 0 ) 
					{
	                    try {
	                    nextPack.append( inTSPacket.data , inTSPacket.dataOffset + headerSize ,
	                                     inTSPacket.getPayloadSize() ,
	                                     inTSPacket.continuity_counter() );
	                    }
	                    catch (IllegalArgumentException ex) 
						{ 
	                        // An append failure discards the partial PES packet. Later packets of
	                        // the PID are then skipped until the next unit start, since
	                        // continuation needs a non-empty packet.
	                        nextPack.reset();
	                    }
	                }    
	                
	            }
	            else if ( nextPack.size() > 0 ) 
				{ // continue to build PEsPacket if not empty
	                
	                // Reached only while a PES packet is in progress, so payload before the first
	                // unit start is skipped.
	                if ( inTSPacket.getPayloadSize() > 0 ) 
					{
	                    try {  
	                    nextPack.append( inTSPacket.data , inTSPacket.dataOffset + headerSize ,
	                                     inTSPacket.getPayloadSize() ,
	                                     inTSPacket.continuity_counter() );
	                    }
	                    catch (IllegalArgumentException ex) 
						{ 
	                        nextPack.reset(); 
	                    }
	                }
	            	                        
	            }
	        }
        
	        return payloadSize;
	    }
	}
    
}
