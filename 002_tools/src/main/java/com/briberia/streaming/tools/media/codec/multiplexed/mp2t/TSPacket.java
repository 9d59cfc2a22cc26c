package com.briberia.streaming.tools.media.codec.multiplexed.mp2t;

/**
 * <p><b>Title: </b>TS Packet decoder</p>
 * <p>Description: This class extracts data from a Transport Stream packet</p>
 */
public class TSPacket {

    /** Size of a Transport Stream packet, in bytes. */
    
    static final int TS_PACKET_SIZE = 188;
    
    /** Size of a Transport Stream packet header, in bytes. */
    
    static final int TS_HEADER_SIZE = 4;
    
    /** Sync byte used to detect Tranport Stream packet header. */
    
    static final int TS_SYNC_BYTE = 0x47;
    
    /** PID of null packet.
     * These packets must be ignored cause they contain no data.  */
    
    static final int TS_NULL_PACKET = 0x1FFF;
    
    /** Invalid PID */
    
    static final int INVALID_PID = -1;
    
    
    /**
     * Holds the caller's array rather than a copy. Every accessor reads from dataOffset and
     * assumes a full packet lies there.
     */
    byte[] data = null; // buffer holding the packet
    int dataOffset = 0;
    
    
	/**
	 * Constructor
	 */
	TSPacket() {
	}


    /**
     * assignData() 
     * 
     * To minimize data copies, a reference is hold on a frame data
     * buffer in order to parse data. 
     * 
     * @param inData array of bytes as input buffer
     * @param inOffset position in input buffer of Tranport Stream packet header 
     * @return true if start of input data is recognized as a Tranport Stream packet, else false.
     */
    boolean assignData(byte[] inData, int inOffset) {
        // Only the sync byte is checked; the other 187 bytes are assumed present.
        if ( inData[inOffset] == TSPacket.TS_SYNC_BYTE ) {
            data = inData;
            dataOffset = inOffset;
            return true;
        }
        return false;
    }
    
    
    /**
     * isValid()
     * 	Test if integrity of data is valid
     * @return boolean
     */
    boolean isValid() {
        if ( data == null || data[dataOffset] != TSPacket.TS_SYNC_BYTE ) {
            return false;
        }
        return true;
    }


    /**
     * transport_error_indicator() 
     * 
     * This bit set to 1 means that there is at least 
     * an uncorrectable bit error in the TS packet
     * 
     * @return true or false as defined in normative specifications 
     */
    boolean transport_error_indicator() {
        if ( data != null ) {
            if ( (data[dataOffset + 1] & 0x80) > 0 ) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * payload_unit_start_indicator()  
     * 
     * If the payload_unit_start_indicator has a value of 1, then only one
     * PES packet starts in this transport stream packet
     * 
     * @return true or false as defined in normative specifications
     */
    boolean payload_unit_start_indicator() {
        if ( data != null ) {
            if ( (data[dataOffset + 1] & 0x40) > 0 ) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * PID() 
     * 
     * The PID indicates the type of data present in this 
     * Transport Stream packet
     * 
     * @return parsed value of PID according to normative specifications
     */
    int PID() {
        if ( data != null ) {
            // The PID is 13 bits: the low 5 bits of byte 1 and all of byte 2. Example: bytes 0x41
            // 0x00 give 0x100 (256), and the 0x40 bit there also marks a unit start.
            int pid = (data[dataOffset + 1] & 0x1F) << 8;
            pid |= data[dataOffset + 2] & 0xFF;
            return pid; // PID extracted from TS Packet
        }
        return TSPacket.INVALID_PID;
    }
    
    
    /**
     * continuity_counter()  
     * 
     * This counter increments with each one of 
     * the same PID. 
     * 
     * @return a value in the range [0,15] decoded according to normative
     * specification. 
     */
    int continuity_counter() {
        if ( data != null ) { 
            // retrun lower 4 bits of 4th byte
            return data[dataOffset + 3] & 0x0F;
        }
        // 0 is also a valid counter value, so callers cannot tell it apart from missing data.
        return 0; // invalid value of continuity_counter
    }
    
    
    
    boolean adaptation_field_control() {
        if ( data != null ) {
            // Tests only the adaptation-field bit, so this is true both for adaptation-only
            // packets and for adaptation plus payload.
            if ( ( data[dataOffset + 3] & 0x20) > 0 ) {
                return true;
            }
        }
        return false;
    }
    
    
    boolean hasPCR() {
        if ( adaptation_field_control() ) {
            // Byte 4 is the adaptation field length and byte 5 holds its flags.
            if ( (data[dataOffset + 4] & 0xFF) > 0
                 && (data[dataOffset + 5] & 0x10) != 0 ) { // PCR flag
            	return true;
            }
        }
        return false;
    }
    
    
    long getPCR() {
        // Builds the 33-bit PCR base: bytes 6-9 shifted left by one, plus the top bit of byte 10.
        // The 9-bit extension is not read. Example: 00 00 00 01 and 0x80 give 3.
        long pcrValueA = ((long) (data[dataOffset +  6] & 0xFF)) <<24;
        long pcrValueB = ((long) (data[dataOffset + 7] & 0xFF)) <<16;
        long pcrValueC = ((long) (data[dataOffset + 8] & 0xFF)) <<8;
        long pcrValueD = (data[dataOffset + 9] & 0xFF) ;
        long pcrValue = pcrValueA+pcrValueB+pcrValueC+pcrValueD;
        pcrValue <<= 1;
        long pcrValueE = (data[dataOffset + 10] & 0xFF) ;
        pcrValueE >>= 7;
        pcrValue += pcrValueE;
        
        return pcrValue ;
    }
    

    int getHeaderSize() {
        if ( data != null ) {
            if ( ( data[dataOffset + 3] & 0x20) > 0 ) { // adaptation_field_control
                if ( (data[dataOffset + 3] & 0x30) > 0 ) { // payload_field_control
                    // The header is the 4 fixed bytes, the length byte and the adaptation field.
                    // Example: a length of 7 gives 12, leaving 176 bytes of payload.
                    return TSPacket.TS_HEADER_SIZE + 1 + (data[dataOffset + 4] & 0xFF); // return size of header
                }  
                else { // header_size = 188 adaptation_field_control = 10, only contains adaptation_field
                    return TSPacket.TS_PACKET_SIZE;
                }              
            }
            else { // no adaptation_field: fixed header only
                return TSPacket.TS_HEADER_SIZE;
            }
        }  
        else {
            return 0;
        }
    }
    
    
    int getPayloadSize() {
        int headerSize = getHeaderSize();
        // Header sizes of 0 (no data) or 188 and above mean there is no payload. Example: a length
        // of 183 gives 188 and a payload of 0.
        if ( headerSize >= TSPacket.TS_HEADER_SIZE 
             && headerSize < TSPacket.TS_PACKET_SIZE ) {
            return TSPacket.TS_PACKET_SIZE - headerSize;
        }
        return 0;
    }
}
