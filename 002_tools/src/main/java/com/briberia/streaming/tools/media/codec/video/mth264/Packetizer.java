package com.briberia.streaming.tools.media.codec.video.mth264;

import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.media.codec.MTPacketizer;

import javax.media.Buffer;

import org.apache.log4j.Logger;

//
// Splits H264 access units on start codes into single NAL unit packets,
// and fragments NAL units larger than an output packet as FU-A (type 28).
//
public class Packetizer extends MTPacketizer {

  public static final String PLUGIN_NAME    = "MT H264 Packetizer"; // specific CUSTOM RTP High Level class
  public static final String CUSTOM         = "H264";               // cust format 1
  public static final String CUSTOM_RTP     = "H264/RTP";           // cust format 2
  /**
   * 99 lies in the RTP dynamic payload type range 96 to 127. It is registered for H264 in the
   * static block below.
   */
  public static final int PAYLOAD_NUM = 99;
  
  // Logger
  private static final Logger log = Logger.getLogger(MTPacketizer.class);

  // define version/size...
  public static int 	IN_BUFFER_VERSION_NUMBER = 0;  			// modify me if you change the plugin/need a new plugin
  /**
   * 5 bytes is a 4-byte start code plus the NAL header byte.
   */
  public static final int IN_BUFFER_MIN_SIZE       = 5;       // modify me if codec needs a min size of data (default is no min size)
  public static final int IN_BUFFER_MAX_SIZE       = 65536;   // modify me if codec needs a max size of data (default is no max size)
  public static final int OUT_BUFFER_MAX_SIZE      = 1400;    // modify me if codec needs a max size of data (default is no max size)
  public static final int OUT_BUFFER_HEADER_SIZE   = 0;
  /**
   * 1400 - 0 = 1400 bytes of RTP payload per packet.
   */
  private static final int OUT_BUFFER_DATA_SIZE    = OUT_BUFFER_MAX_SIZE - OUT_BUFFER_HEADER_SIZE; 

  /**
   * Goes up once per packet sent, and also on most failure paths, so a dropped packet leaves a gap
   * instead of reusing the number.
   */
  private int  seqNo = 0;  
  /**
   * true when the next input must begin with a start code; false while the rest of one NAL is
   * still being sent as FU-A.
   */
  private boolean newFrame = true;// flag to know either if a new frame starts or not
  /**
   * Header byte of the NAL currently being sent as FU-A.
   */
  private byte fuNalByte = 0;
  
  /**
   * Runs once per class load and registers H264 with payload type 99.
   */
  static 
  {
    // choose a "dynamic" payload type to use for h264
    MTRtpHelper.addCustPayload(CUSTOM, PAYLOAD_NUM);
  }
    
  // constructor: defines supported input/output formats!
  public Packetizer() {
    // initialize version
    IN_BUFFER_VERSION_NUMBER = 0;
    
    // set default supported formats
    setSupportedFormats(CUSTOM, CUSTOM_RTP);
  }
  
  // specify the name
  public String getName()
  {
    return PLUGIN_NAME;
  }

  // specify version number
  public int getCurrentVersionNumber() {
    // This is a shared static field, which the Packetizer and Depacketizer constructors both reset
    // to 0.
    return IN_BUFFER_VERSION_NUMBER;    
  }

  // MAIN CODING PART =========================================================================== 
  public int process(Buffer inBuf, Buffer outBuf)
  {
    
    // Any exception resets newFrame and drops this packet, so the next input must start with a
    // start code again.
    try {

      // handle specific buffer flags
      if (inBuf.isEOM())
      {
        // Nothing to do. Mark outBuffer if necessary to be EOM and return.
        outBuf.setLength(0);
        outBuf.setFormat(outFormat);
        outBuf.setEOM( true);
        return BUFFER_PROCESSED_OK;
      }
      // if buffer is tagged as discarded from processing, output it also as discarded
      else if (inBuf.isDiscard())
      {
        outBuf.setLength(0);
        outBuf.setFormat(outFormat);
        outBuf.setDiscard(true);
        return BUFFER_PROCESSED_OK | OUTPUT_BUFFER_NOT_FILLED;
      }


      // input p
      final int inLength   = inBuf.getLength();
      final int inOffset   = inBuf.getOffset();
      
      // check input size
      if (newFrame && inLength < IN_BUFFER_MIN_SIZE) 
      {
        log.warn("[process] Input buffer too small (" + inLength + "), min=" + IN_BUFFER_MIN_SIZE);
        outBuf.setDiscard(true);
        seqNo++; // just a patch to avoid out of order with next frame
        return BUFFER_PROCESSED_FAILED;
      }
      if (inLength > IN_BUFFER_MAX_SIZE) 
      {
        log.warn("[process] Input buffer too large (" + inLength + "), max=" + IN_BUFFER_MAX_SIZE);
        outBuf.setDiscard(true);
        seqNo++; // just a patch to avoid out of order with next frame
        return BUFFER_PROCESSED_FAILED;
      }
      
      final byte[] inData = (byte[]) inBuf.getData();
      byte[] outData = (byte[])outBuf.getData();
    
      // allocate data
      if ((outData == null) || (outData.length < OUT_BUFFER_DATA_SIZE))
      {
        // data array does not exist so we need to allocate it
        // or data array not big enough to hold data, allocate bigger
        outData = new byte[OUT_BUFFER_DATA_SIZE];
        outBuf.setData(outData);
      }

      
      // continue only if at least 5 bytes present
      if (inData.length < 5)
      {
        newFrame = true;
        outBuf.setDiscard(true);
        seqNo++; // just a patch to avoid out of order with next frame
        return BUFFER_PROCESSED_FAILED;
      }

      // process data
      if ((inLength >= 4) && (inData[inOffset] == 0) && (inData[inOffset+1] == 0) && (inData[inOffset+2] == 0) && (inData[inOffset+3] == 1))
      {               
        // new Frame ========================= 
        int offset = inOffset + 4;
        int nextSize = inLength-4;
        // END_OF_BUFFER means this NAL runs to the end of the input. Otherwise only the bytes up
        // to the next start code are sent now.
        final int nextPosition = getNextStartCodePos(inData, offset, offset + nextSize);

        if (nextPosition == END_OF_BUFFER || nextPosition - offset > OUT_BUFFER_DATA_SIZE)
        {
          outBuf.setFormat(outFormat);
          outBuf.setOffset(0);
          outBuf.setTimeStamp(inBuf.getTimeStamp());
          outBuf.setSequenceNumber(seqNo++);

          // Single NAL unit packet: the NAL header byte stays as the first payload byte.
          if (nextSize <= OUT_BUFFER_DATA_SIZE) {
            // copy, next frame is complete
            // Nal byte provided as is
            if (!safeCopy(inData, offset, outData, 0, nextSize)) {
              newFrame = true;
              outBuf.setDiscard(true);
              seqNo++; // just a patch to avoid out of order with next frame
              return BUFFER_PROCESSED_FAILED;
            }
            outBuf.setLength(0+nextSize);

            // tag output FM buffer with marker type
            // we have the data, so marker is ok! 
            outBuf.setFlags(outBuf.getFlags() | Buffer.FLAG_RTP_MARKER);
            newFrame = true;
            return BUFFER_PROCESSED_OK;
          } else {
            // FU-A
            // Format : H264RTP_Payload layout :
            // For FU-A mode
            //    0               1
            //    0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7
            //   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            //   |F|NRI|  type   | S|E|R| NaluByte |
            //   +---------------+-----------------+
            //   |                        Fragmented NAL [24-block] ....
            //   +-------------------------------------------

            // add FU Indicator (1st byte of output RTP packet, NRI type + frag type)
            byte NALByte = inData[offset];
            fuNalByte = NALByte;
            // For example, NAL header 0x65 gives indicator 0x7C and FU header 0x85.
            byte FUIndicator = (byte) (NALByte & 0xE0); // keep F and NRI bits
            FUIndicator |= 28;  // 28 = FU-A

            // add FU header ( 2nd byte of output RTP packet)
            byte FUHeader = (byte) (NALByte & 0x1F); // NAL unit type
            FUHeader |= 0x80; // start

            // copy with FU Indicator
            outData[0] = FUIndicator;
            // copy FU header
            outData[1] = FUHeader;

            // copy rest in data 
            int nextInputDataSize = OUT_BUFFER_DATA_SIZE-2;
            // The NAL header byte is not copied, because its bits already travel in the indicator
            // and FU header. That leaves 1400 - 2 = 1398 data bytes.
            if (!safeCopy(inData, offset+1, outData, 2, nextInputDataSize)) {
              newFrame = true;
              outBuf.setDiscard(true);
              seqNo++; // just a patch to avoid out of order with next frame
              return BUFFER_PROCESSED_FAILED;
            }

            // patch buffer
            outBuf.setLength(OUT_BUFFER_MAX_SIZE);
            
            // patch in input for next usage
            int inputDataConsumed = 4 + 1 + nextInputDataSize;
            // 4 start code + 1 header + 1398 data = 1403 bytes consumed. A 5000-byte input leaves
            // 3597 bytes, which start without a start code and go through the continuation branch.
            inBuf.setLength(inLength - inputDataConsumed);
            inBuf.setOffset(inOffset + inputDataConsumed);
            outBuf.setFlags(outBuf.getFlags() & ~Buffer.FLAG_RTP_MARKER);
            newFrame = false;
            return INPUT_BUFFER_NOT_CONSUMED;
          }
        } 

        // prepare data
        outBuf.setFormat(outFormat);
        outBuf.setOffset(0);
        outBuf.setTimeStamp(inBuf.getTimeStamp());
        // No marker is set: more NAL units of the same input follow from nextPosition.
        outBuf.setSequenceNumber(seqNo++);

        // not the last one
        nextSize = nextPosition-offset;
        // copy, next frame is complete
        if (!safeCopy(inData, offset, outData, 0, nextSize)) {
          newFrame = true;
          outBuf.setDiscard(true);
          seqNo++; // just a patch to avoid out of order with next frame
          return BUFFER_PROCESSED_FAILED;
        }
        outBuf.setLength(0+nextSize);

        // patch in input for next usage
        int inputDataConsumed = 4 + nextSize;
        // The remainder begins at the next start code, so the next call takes the start-code
        // branch again.
        inBuf.setLength(inLength - inputDataConsumed);
        inBuf.setOffset(inOffset + inputDataConsumed);
        outBuf.setFlags(outBuf.getFlags() & ~Buffer.FLAG_RTP_MARKER);
        newFrame = false;
        return INPUT_BUFFER_NOT_CONSUMED;
      } 
      else 
      {
        // Continuation of a NAL that was started as FU-A on an earlier call.
        if (!newFrame) {
          // prepare data
          outBuf.setFormat(outFormat);
          outBuf.setOffset(0);
          outBuf.setTimeStamp(inBuf.getTimeStamp());
          outBuf.setSequenceNumber(seqNo++);

          // 2 bytes are reserved for the FU indicator and FU header.
          int nextSizeAvailable = OUT_BUFFER_DATA_SIZE-2;
          // Only the bytes up to the next start code belong to the open NAL.
          final int nalEnd = getNextStartCodePos(inData, inOffset, inOffset + inLength);
          final int nalLength = (nalEnd == END_OF_BUFFER) ? inLength : nalEnd - inOffset;
          if (nalLength > nextSizeAvailable) {
            // FU-A

            // add FU Indicator
            byte FUIndicator = (byte) ((fuNalByte & 0xE0) | 28);
            // add FU header
            byte FUHeader = (byte) (fuNalByte & 0x1F);

            // copy with FU Indicator
            outData[0] = FUIndicator;
            // copy FU header
            outData[1] = FUHeader;

            // copy
            int nextInputDataSize = nextSizeAvailable;
            if (!safeCopy(inData, inOffset, outData, 2, nextInputDataSize)) {
              newFrame = true;
              outBuf.setDiscard(true);
              seqNo++; // just a patch to avoid out of order with next frame
              return BUFFER_PROCESSED_FAILED;
            }

            // patch buffer
            outBuf.setLength(OUT_BUFFER_MAX_SIZE);           
            
            // patch in input for next usage
            inBuf.setLength(inLength - nextInputDataSize);
            // There is no start code or header to skip here, so consumed equals copied. For
            // example, 3597 leaves 2199, then 801, which goes out as a 803-byte end fragment.
            inBuf.setOffset(inOffset + nextInputDataSize);
            outBuf.setFlags(outBuf.getFlags() & ~Buffer.FLAG_RTP_MARKER);
            newFrame = false;

            return INPUT_BUFFER_NOT_CONSUMED;
          } 
          else 
          {
            // FU-A

            // add FU Indicator
            byte FUIndicator = (byte) ((fuNalByte & 0xE0) | 28);
            // add FU header
            byte FUHeader = (byte) (fuNalByte & 0x1F);
            // The E bit marks the last fragment; the RTP marker is set with it when the NAL ends the input.
            FUHeader |= 0x40; // end

            // copy with FU Indicator
            outData[0] = FUIndicator;
            // copy FU header
            outData[1] = FUHeader;

            // copy
            int nextInputDataSize = nalLength;
            if (!safeCopy(inData, inOffset, outData, 2, nextInputDataSize)) {
              newFrame = true;
              outBuf.setDiscard(true);
              seqNo++; // just a patch to avoid out of order with next frame
              return BUFFER_PROCESSED_FAILED;
            }

            // patch buffer
            outBuf.setLength(2 + nextInputDataSize);

            // more NAL units of the same input follow
            if (nalLength < inLength) {
              inBuf.setLength(inLength - nalLength);
              inBuf.setOffset(inOffset + nalLength);
              outBuf.setFlags(outBuf.getFlags() & ~Buffer.FLAG_RTP_MARKER);
              newFrame = true;
              return INPUT_BUFFER_NOT_CONSUMED;
            }
                
            // tag output FM buffer with marker type
            // we have the data, so marker is ok! 
            outBuf.setFlags(outBuf.getFlags() | Buffer.FLAG_RTP_MARKER);
            newFrame = true;
            return BUFFER_PROCESSED_OK;
          }
        } 
        else 
        {
          // frame does not start with a start code, discarding
          outBuf.setDiscard(true);
          newFrame = true;
          return BUFFER_PROCESSED_FAILED;	
        }
      }

    } 
    catch (Exception e) 
    {
      log.error( "process exception: ", e);
      newFrame = true; 
      outBuf.setDiscard(true);   
      seqNo++; // just a patch to avoid out of order with next frame
      return BUFFER_PROCESSED_FAILED;
    }
  }

  /**
   * -1 is never a valid array index, so it cannot be mistaken for a position.
   */
  private int END_OF_BUFFER = -1;

  /**
   * Returns the index of the next 00 00 00 01 at or after in_position. Only positions up to
   * in_maxPos - 5 are tested, so a start code in the last 4 bytes is not reported. For example,
   * in_position 4 and in_maxPos 10 test only 4 and 5.
   */
  protected int getNextStartCodePos(byte[] in_data, int in_position, int in_maxPos) {
    if (in_position+4 >= in_maxPos) {
      return END_OF_BUFFER;
    }

    int n = in_position;
    while (true) {
      if ((in_data[n] == 0) && (in_data[n+1] == 0) && (in_data[n+2] == 0) && (in_data[n+3] == 1)) {
        return n;
      }
      n++;

      if (n+4 >= in_maxPos) {
        return END_OF_BUFFER;
      }
    }
  }

  // safe copy
  private boolean safeCopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) 
  {
    boolean isOk = false;
    try 
    {
      if (destPos+length <= dest.length) 
      {
        System.arraycopy(src, srcPos, dest, destPos, length);
        isOk = true;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      log.error( "safeCopy", e);
    }
    if (!isOk) {
      log.error( "safeCopy - error Out of Bound - src.length:" + src.length + ", srcPos:" + srcPos + ", dest.length" + dest.length + ", destPos" + destPos + ", length" + length);
    }
    return isOk;
  }
}
