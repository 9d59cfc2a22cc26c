/*
 * Turns RTP packets carrying AAC audio into standalone ADTS frames, emitting one access unit (AU)
 * per output buffer. process reads the 2-byte AU-headers length and the 2-byte header of each AU,
 * then calls fillNextAudioFrame to copy one AU and put a 7-byte ADTS header in front of it. When a
 * packet holds several AUs, process returns INPUT_BUFFER_NOT_CONSUMED and keeps isNewPacket,
 * nextAUIndex, nextAUCount and arrayAUSize across calls, so the caller must pass the same buffer
 * again until BUFFER_PROCESSED_OK. Gaps in the 16-bit RTP sequence numbers are added to a counter
 * exposed through getControls.
 */
package com.briberia.streaming.tools.media.codec.audio.aac;

import com.briberia.streaming.tools.media.codec.MTCodec;
import com.briberia.streaming.tools.media.codec.MTCodecControl;
import com.briberia.streaming.tools.media.codec.MTRTPParameters;

import java.awt.Component;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

public class RTPDepacketizer extends MTCodec implements MTRTPParameters
{
  /** 
   * Plugin Logger  
   */
  private static final Logger log = Logger.getLogger(RTPDepacketizer.class); 

  protected static final String PLUGIN_NAME = "AAC Audio Depacketizer";
  protected static final String CUSTOM      = "MPEG4-GENERIC";    // depacketized encoding name
  protected static final String CUSTOM_RTP  = CUSTOM + "/RTP";    // packetized encoding name
  protected static final String MEDIA_TYPE  = "StreamingAudio";   // media type reported by the codec control
  
  
  /**
   * Set from the input timestamp when a frame is filled while it is still zero, so a zero
   * timestamp leaves it open to be set again by a later frame.
   */
  protected long startTime = 0; // start time for the whole stream
  protected long lastUTC = 0;   // last UTC clock time for the last received buffer
  protected long lastTimeStamp = 0; // last TimeStamp for the last received buffer
  /**
   * -1 means no packet has been seen yet; after that it holds the sequence number of the last new
   * packet, compared modulo 65536.
   */
  protected int  lastSeqNumber = -1; 

  /**
   * Grows by one per emitted frame, so a packet with three AUs advances it by three.
   */
  private int nextOutputSeqNumber = 0;
  /**
   * False while AUs of the current packet remain; process then skips all header parsing and reads
   * the next AU at the offset it already moved the input buffer to.
   */
  private boolean isNewPacket = true;
  /**
   * Byte size of each AU in the current packet; it is replaced by a larger array when a packet has
   * more than 16 AUs and is never shrunk.
   */
  private int arrayAUSize[] = new int [16];
  /**
   * nextAUCount is the number of AUs in the current packet, and nextAUIndex is the position of the
   * next AU to emit, which also sets that AU's timestamp offset.
   */
  private int nextAUCount = 0;
  private int nextAUIndex = 0; 
  private boolean enableRTPSync = false;
  
  private AudioFormat outputFormat;
  
  /**
   * Holds the running count of skipped packets; getControls hands this same instance out.
   */
  protected InternalCodecControl internalCodecControl = new InternalCodecControl();  
  
  
  public RTPDepacketizer()
  {
      // Specify input, output formats this plugin relies on
      setSupportedFormats(CUSTOM_RTP, CUSTOM);
      return;
  }

    
  public String getName()
  {
      return PLUGIN_NAME;
  }

    
  /**
   * Each list offers 16-bit stereo at 48000, 44100 and 32000 Hz; only the encoding name differs
   * between input and output.
   */
  @Override
  protected void setSupportedFormats(String inFormat, String outFormat)
  {
      supportedInputFormats = new AudioFormat[]
      {
          new AudioFormat(inFormat, 48000, 16, 2),  
          new AudioFormat(inFormat, 44100, 16, 2),
          new AudioFormat(inFormat, 32000, 16, 2)
      };
        
      supportedOutputFormats = new AudioFormat[]
      {
          new AudioFormat(outFormat, 48000, 16, 2), 
          new AudioFormat(outFormat, 44100, 16, 2), 
          new AudioFormat(outFormat, 32000, 16, 2)
      };
      return;
  }
  

  /**
   * A null input returns the whole output list, and any non-audio input gets an empty array.
   */
  @Override
  public Format[] getSupportedOutputFormats(Format roInFormat) 
  {
    if (roInFormat == null)
      return supportedOutputFormats;

    if ( !(roInFormat instanceof AudioFormat) )
      return new Format[0];

    return getMatchingOutputFormats(roInFormat);
  }
  
  
  /**
   * Replaces the output list with one format that copies the input's rate and channels, and sets
   * outputFormat, which fillNextAudioFrame puts on every frame; it has to run before processing
   * starts.
   */
  protected Format[] getMatchingOutputFormats(Format in )
  {
    AudioFormat af = ((AudioFormat)in); 

    supportedOutputFormats = new AudioFormat[] {
      new AudioFormat( CUSTOM,
                       af.getSampleRate(), 
                       16,    // hardcoded 16-bit format
                       af.getChannels(),  
                       0,     // endian
                       1)     // signed
    }; 

    outputFormat = new AudioFormat( CUSTOM,
                                    af.getSampleRate(), 
                                    16,    // hardcoded 16-bit format
                                    af.getChannels(),  
                                    0,     // endian
                                    1);    // signed
    
    return supportedOutputFormats;
  }

  
  @Override
  public void open() throws ResourceUnavailableException
  {
  }

  
  /**
   * A new packet is checked, its AU sizes are parsed, and its first AU is emitted; each later call
   * on the same buffer emits one more AU.
   */
  public int process(Buffer inputBuffer, Buffer outputBuffer) 
  {
    // On this path inputBuffer's offset already points at AU nextAUIndex, because the previous
    // call moved it there.
    if (!isNewPacket) {
      int inOffset = inputBuffer.getOffset();
      int inLength = inputBuffer.getLength();
      int result;
      
      result = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[nextAUIndex]);
      
      // Resetting isNewPacket makes the next call treat its buffer as a fresh packet and drop the
      // rest of this one.
      if (result == BUFFER_PROCESSED_FAILED) {
        isNewPacket = true;
        return result;
      }
      
      inputBuffer.setOffset(inOffset + arrayAUSize[nextAUIndex]);
      inputBuffer.setLength(inLength - arrayAUSize[nextAUIndex]);
      
      nextAUIndex++;
      
      // With 3 AUs, the calls after the first emit AU 1 and then AU 2; only the call for AU 2
      // returns BUFFER_PROCESSED_OK.
      if (nextAUIndex < nextAUCount) {
        result = INPUT_BUFFER_NOT_CONSUMED;
        isNewPacket = false;
      } else {
        result = BUFFER_PROCESSED_OK;
        isNewPacket = true;
      }
      
      return result;
    }
    
    // End of media yields an empty output buffer with the EOM flag and leaves the AU state
    // untouched.
    if (inputBuffer.isEOM())
    {
      outputBuffer.setLength(0);
      outputBuffer.setEOM(true);
      return BUFFER_PROCESSED_OK;
    }

    if (inputBuffer.isDiscard()) 
    {
      outputBuffer.setLength(0);
      outputBuffer.setFormat(outFormat);
      outputBuffer.setDiscard(true);
      return OUTPUT_BUFFER_NOT_FILLED;
    }
    
    int inLength = inputBuffer.getLength();
    long inTimeStamp = inputBuffer.getTimeStamp();
    int inOffset = inputBuffer.getOffset();
    int result;
    int seqNumber = (int) inputBuffer.getSequenceNumber();
    
    if (log.isDebugEnabled()) log.debug("RTP AUDIO Buffer " + seqNumber + 
                                        ", size = " + inLength +
                                        ", timestamp = " + inTimeStamp + 
                                        ", flags = 0x" + Integer.toHexString(inputBuffer.getFlags()));
    
    byte inData[] = (byte[])inputBuffer.getData();
    
    // The packet needs at least the 2-byte AU-headers length field, and the stated length must fit
    // inside the data array.
    if (inData == null || inOffset < 0 || inLength < 2 ||
        inLength > inData.length - inOffset) {
      log.error("process -> Invalid data, packet too short: offset=" + inOffset + ", length=" + inLength);
      return BUFFER_PROCESSED_FAILED;
    }
    
    // The first 16 bits give the AU-headers length in bits; for example, bytes 0x00 0x20 give 32
    // bits, which is 4 bytes.
    int AUHeadersLength = (((inData[inOffset] & 0xFF) << 8) +
                            (inData[inOffset+1] & 0xFF)) / 8;
    // 
    // the header is 2 bytes (present the AU headers length) and 
    // each AU is represented 2 bytes.
    //
    int AUHeadersSize = 2 + AUHeadersLength;
    
    if (AUHeadersSize > inLength) {
      log.error("process -> Invalid data, AU headers exceed packet: headersSize=" + AUHeadersSize + ", length=" + inLength);
      return BUFFER_PROCESSED_FAILED;
    }
    
    // Each AU header takes 2 bytes, so 4 header bytes mean 2 AUs, and the AU data starts after 2 +
    // 4 = 6 bytes.
    nextAUCount = AUHeadersLength / 2;
    nextAUIndex = 0;
    
    if (nextAUCount > arrayAUSize.length) {
      arrayAUSize = new int[nextAUCount];
    }
    
    // The top 13 bits of each header are the AU size; for example, bytes 0x0B 0x40 give (0x0B <<
    // 5) + (0x40 >> 3) = 352 + 8 = 360 bytes.
    for (int i = 0; i < nextAUCount; i++) {
      int nextOffset = inOffset + 2 + i * 2;
      
      int highByte = inData[nextOffset]   & 0xFF; 
      int lowByte  = inData[nextOffset+1] & 0xFF;
      
      highByte <<= 5;
      lowByte  >>= 3;
      
      arrayAUSize[i] = highByte + lowByte; 
    }

    result = BUFFER_PROCESSED_FAILED; 
    
    // Emits the first AU now and leaves the input positioned at the second AU for the next call.
    if (nextAUCount > 1) {
      inputBuffer.setOffset(inOffset + AUHeadersSize);
      inputBuffer.setLength(inLength - AUHeadersSize);
      result = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[nextAUIndex]);

      inputBuffer.setOffset(inOffset + 
                            AUHeadersSize + 
                            arrayAUSize[nextAUIndex]);
      inputBuffer.setLength(inLength - 
                            (AUHeadersSize + 
                             arrayAUSize[nextAUIndex]));  
      
      nextAUIndex++;
      
      // After a failed fill, isNewPacket stays true, so the following call parses a new packet.
      if (result != BUFFER_PROCESSED_FAILED) {
        result = INPUT_BUFFER_NOT_CONSUMED;
        isNewPacket = false;
      }
    } else {
      // A single AU follows the headers directly, so one fill consumes the whole packet and
      // isNewPacket stays true.
      inputBuffer.setOffset(inOffset + AUHeadersSize);
      inputBuffer.setLength(inLength - AUHeadersSize);
      result = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[0]);
    }
    
    // Stream error detection
    if (lastSeqNumber == -1) 
    {
        lastSeqNumber = seqNumber;
    } 
    else 
    {
        // The expected number wraps at 16 bits, so 65535 is followed by 0.
        int nextSeqNumber = (lastSeqNumber + 1) & 0x0000ffff; 
        if ( nextSeqNumber != seqNumber ) 
        {
            int skippedCount = 0;
            
            // For example, last 10 and current 14 give an expected 11 and 3 skipped packets.
            if (seqNumber > nextSeqNumber) {
                skippedCount = seqNumber - nextSeqNumber;
            } else if (nextSeqNumber - seqNumber > 0x8000) {
                // Across a wrap, for example, last 65534 and current 1 give an expected 65535, a
                // distance of 65534 > 0x8000, and (1 - 65535) & 0xffff = 2 skipped packets.
                skippedCount = (seqNumber - nextSeqNumber) & 0xffff;
            } else {
                // A number at or just behind the expected one is a late or repeated packet, which
                // adds nothing to the count.
                System.out.println("AUDIO packet loss, ERROR");
            }
            
            internalCodecControl.addSkippedPackets(skippedCount);
      
            System.out.println("AUDIO packet loss, sequence number = " + seqNumber);
            System.out.println("AUDIO packet loss, nextSeqNumber   = " + nextSeqNumber);
            System.out.println("AUDIO packet loss, lastSeqNumber   = " + lastSeqNumber);
            System.out.println("AUDIO packet loss = " + skippedCount);
        
            log.debug( "Buffer " + seqNumber +
                  ", nextSeqNumber = " + nextSeqNumber +
                  ", lastSeqNumber = " + lastSeqNumber +
                  ", skipped = " + skippedCount );
        }

        lastSeqNumber = seqNumber;
    }
    
    return result;
  }

  //
  // Fill the output buffer with the audio frame and 
  // ADTS header
  //  __________________________
  // |          |               |
  // | ADTS HDR | audio frame   |
  // |__________|_______________|
  //
  private int fillNextAudioFrame(Buffer inputBuffer, 
                                 Buffer outputBuffer,
                                 int    nextFrameSize)
  {
    // Copies nextFrameSize bytes starting at the input buffer's current offset, and writes the
    // frame at offset 0 of the output buffer.
    int inLength = nextFrameSize;
    long inTimeStamp = inputBuffer.getTimeStamp();
    int inOffset = inputBuffer.getOffset();
    
    int adtsFrameSize = inLength;
    
    // The AudioFormat of the encoded data
    AudioFormat audioFormatIn = (AudioFormat) inFormat;
    
    byte inData[] = (byte[]) inputBuffer.getData();
    byte outData[] = (byte[]) outputBuffer.getData();
    
    if (inData == null || inOffset < 0 || inOffset >= inData.length || inLength < 0) {
      log.error("fillNextAudioFrame -> Invalid data, out of bound: srcOff=" + inOffset + ", cpySize=" + inLength);
      return BUFFER_PROCESSED_FAILED;
    }
    
    byte inDataSync0 = inData[inOffset];
    // A 1-byte payload yields 0 here, so it never matches the sync word and gets a header.
    byte inDataSync1 = (inOffset + 1 < inData.length) ? (byte)( inData[inOffset + 1] & 0xf0 ) : 0;

    // A payload starting with the ADTS sync word is taken to carry an ADTS header already and is copied
    // unchanged. Otherwise a 7-byte header is put in front.
    if (inDataSync0 == (byte)0xff &&
        inDataSync1 == (byte)0xf0) {
      // The output's existing array is reused when it is large enough; otherwise a new one is
      // attached to the output buffer.
      if (outData == null || outData.length < inLength) 
      {
        outData = new byte[inLength];
        outputBuffer.setData(outData);
      }

      try {
        System.arraycopy(inData, inOffset, outData, 0, inLength);
      } catch (ArrayIndexOutOfBoundsException ex) {
        log.error("fillNextAudioFrame -> Invalid data, out of bound: srcSize=" + inData.length + ", srcOff="+ inOffset +", dstSize=" + outData.length + ", cpySize=" + inLength);
        return BUFFER_PROCESSED_FAILED;
      }
      
    } else {
      // The frame length written into the header counts the 7 header bytes as well as the AU.
      adtsFrameSize = inLength + 7;
      if (outData == null || outData.length < adtsFrameSize) 
      {
        outData = new byte[adtsFrameSize];
        outputBuffer.setData(outData);
      }

      try {
        System.arraycopy(inData, inOffset, outData, 7, inLength);
      } catch (ArrayIndexOutOfBoundsException ex) {
        
        log.error("fillNextAudioFrame -> Invalid data, out of bound: srcSize=" + inData.length + ", srcOff="+ inOffset +", dstSize=" + outData.length + ", cpySize=" + inLength);
        return BUFFER_PROCESSED_FAILED;
      }
      
      //
      //  Fill the ADTS header
      //
      outData[0] = (byte) 0xff; 
      // Completes the 12-bit sync word 0xFFF begun in byte 0, and sets the protection-absent bit
      // so that no CRC follows and the header stays 7 bytes.
      outData[1] = (byte) 0xf1;
     
      int sampleRateIndex = getFrequencyIndex((int) audioFormatIn.getSampleRate());
      int channelCount = audioFormatIn.getChannels();
      
      // The profile bits 01 in the top of byte 2 declare AAC LC, the sampling-frequency index goes in
      // bits 5 to 2, and the top bit of the 3-bit channel configuration goes in bit 0.
      outData[2] = (byte) (0x40 | sampleRateIndex << 2 );
      outData[2] |= (byte)((channelCount & 0x4) >> 2 );
      
      // The low 2 channel bits go to the top of byte 3; for 2 channels at 48000 Hz, byte 2 is 0x4C
      // and byte 3 starts as 0x80.
      outData[3] = (byte)(( channelCount & 0x3) << 6);
      
      outData[4] = (byte) 0x00;
      
      outData[5] = (byte) 0x1f;
      
      outData[6] = (byte)0xfc;
      
      // The 13-bit frame length spans bytes 3 to 5; for 367 = 0x16F, byte 3 gets 0, byte 4 gets
      // 0x2D, and byte 5 gets 0xE0 OR-ed over 0x1f.
      outData[3] |= (byte)((adtsFrameSize & 0x1800) >> 11);
      outData[4] |= (byte)((adtsFrameSize & 0x07f8) >> 3);
      outData[5] |= (byte)((adtsFrameSize & 0x0007) << 5);
      
    }
    
    if (startTime == 0) startTime = inputBuffer.getTimeStamp();
    
    lastUTC       = System.currentTimeMillis(); 
    lastTimeStamp = inTimeStamp;
    
    // The offset is 0 because the frame is always written from the start of the output array.
    outputBuffer.setFormat(outputFormat);
    outputBuffer.setLength(adtsFrameSize);
    outputBuffer.setOffset(0);

    long nextTimeStamp = inputBuffer.getTimeStamp();
    
    // Each AU holds 1024 samples, so the offset is nextAUIndex times 1024 samples in nanoseconds;
    // at 48000 Hz, AU 1 lands 21,333,333 ns after the packet timestamp.
    if (nextTimeStamp > 0) {      
      long nextTimeStampOffset = 
        (long)(nextAUIndex * 1024L * 1000000000.0 / audioFormatIn.getSampleRate());
      
      outputBuffer.setTimeStamp(nextTimeStamp + nextTimeStampOffset);
     
    } else {
      outputBuffer.setTimeStamp(nextTimeStamp);
    }
    
    // Flags are copied after the format, length and timestamp have been set.
    setOutputBufferFlags(inputBuffer, outputBuffer);
    
    // Output numbering is independent of the RTP numbers, so a loss does not show up as a gap
    // here.
    outputBuffer.setSequenceNumber(nextOutputSeqNumber);
    nextOutputSeqNumber++;
    
    return BUFFER_PROCESSED_OK;
  }

  /**
   * With sync off, the input flags are kept except that the fixed mask 0x1000 is cleared and 0x60
   * is set.
   */
  private void setOutputBufferFlags(Buffer inBuf, Buffer outBuf) {
    if (enableRTPSync) {
      outBuf.setFlags(inBuf.getFlags());
    } else {
      int flags = inBuf.getFlags();
      
      //
      // For audio outBuffer, always set these flags.
      //
      flags &= ~0x1000;
      flags |= 0x60;
      outBuf.setFlags(flags);
    }
  }
  
  // Set RTP specific parameters.
  public void setRTPParam(String paramType, String paramContent)
  {
  }

  /*          */
  /* RTP Sync */
  /*          */
  public void setRTPSync(boolean isEnabled) 
  {
    // setOutputBufferFlags reads this for every frame, so a change applies from the next emitted
    // frame onward.
    enableRTPSync = isEnabled;
    
    if (isEnabled) {
      log.debug("setRTPSync - SYNC IS TRUE");
    } else {
      log.debug("setRTPSync - SYNC IS FALSE");
    }
  } 
 
  /*                   */
  /* Control interface */
  /*                   */
  class InternalCodecControl implements MTCodecControl
  {
      /**
       * Only grows; a late or repeated packet adds 0.
       */
      private int totalPacketLostCount = 0;
      
      public void addSkippedPackets(int skippedCount) {
    	  totalPacketLostCount += skippedCount;
      }
      
      public int getSkippedPacketCount() {
        return totalPacketLostCount;
      }
      
      public java.awt.Component getControlComponent() { return null; }

      public String getMediaType() { return MEDIA_TYPE; }

      public String getCodecFormat() { return CUSTOM_RTP; }
  }
  
  // Get control
  @Override
  public Object [] getControls()
  {
    // The parent's controls come first, followed by the packet-loss control and then this codec
    // itself, so callers can reach setRTPSync and setRTPParam.
    Object   superCtrl[]  = super.getControls();
    int      superLength  = superCtrl.length;
    Object   controlsToGive[] = new Object[ superLength+2 ];
    
    System.arraycopy( superCtrl,0, controlsToGive,0, superLength );
    controlsToGive[ superLength ] = internalCodecControl; 
    controlsToGive[ superLength+1 ] = this;
    
    return controlsToGive;
  }
   
  /**
   * Maps a sample rate to the 4-bit ADTS sampling-frequency index; for example, 44100 gives 4, and
   * any unlisted rate falls back to 3, the same as 48000.
   */
  public int getFrequencyIndex(int sampleRate) {
    int sampleIndex;
    switch(sampleRate) {
    case 96000:
      sampleIndex =0x0;
      break;
    case 88200:
      sampleIndex =0x1;
      break;
    case 64000:
      sampleIndex =0x2;
      break;
    case 48000:
      sampleIndex =0x3;
      break;
    case 44100:
      sampleIndex =0x4;
      break;
    case 32000:
      sampleIndex =0x5;
      break;
    case 24000:
      sampleIndex =0x6;
      break;
    case 22050:
      sampleIndex =0x7;
      break;
    case 16000:
      sampleIndex =0x8;
      break;
    case 12000:
      sampleIndex =0x9;
      break;
    case 11025:
      sampleIndex =0xa;
      break;
    case 8000:
      sampleIndex =0xb;
      break;
    default:
      sampleIndex =0x3; // 48kHz
    }
    return sampleIndex;
  }
  /**
   * Returns null, so the codec offers no UI component.
   */
  public Component getControlComponent() {
	return null;
  }
   
}
