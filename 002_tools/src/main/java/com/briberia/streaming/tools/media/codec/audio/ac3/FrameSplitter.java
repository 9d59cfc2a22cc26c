/*
 * Splits packets that may carry several AC3 frames into one output buffer per frame. The first
 * call for a packet walks its headers with FrameParser and records each frame's byte size in
 * arrayAUSize. It then sends the first frame out and returns INPUT_BUFFER_NOT_CONSUMED, so later
 * calls hand over the same input buffer and take the remaining frames one by one. isNewPacket,
 * nextAUIndex and nextAUCount carry this state between calls, and the input buffer's offset and
 * length are advanced past each frame sent. Gaps in input sequence numbers are counted in
 * InternalCodecControl, which getControls exposes.
 */
package com.briberia.streaming.tools.media.codec.audio.ac3;

import com.briberia.streaming.tools.media.codec.MTCodec;
import com.briberia.streaming.tools.media.codec.MTCodecControl;
import com.briberia.streaming.tools.media.codec.MTRTPParameters;

import java.awt.Component;
import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.apache.log4j.Logger;

/**
 * AC3 audio frame splitter: outputs each AC3 frame of a multi-frame packet
 * in its own buffer.
 */
public class FrameSplitter extends MTCodec implements MTRTPParameters {

  private static final Logger log = Logger.getLogger(FrameSplitter.class);
  
  protected static final String PLUGIN_NAME = "AC3 Audio Frame Splitter";
  protected static final String CUSTOM = "AC3";
  protected static final String CUSTOM_RTP = CUSTOM + "/MULTIFRAMES";
  protected static final String MEDIA_TYPE = "StreamingAudio";
  /**
   * The time fields are written by fillNextAudioFrame; lastSeqNumber stays -1 until the first
   * packet has been parsed, so that packet is never counted as a loss.
   */
  protected long startTime = 0;
  protected long lastUTC = 0;
  protected long lastTimeStamp = 0;
  protected int lastSeqNumber = -1;

  /**
   * Numbers output buffers per frame, not per packet, so a packet with three frames uses three
   * consecutive values.
   */
  private int nextOutputSeqNumber = 0;
  /**
   * True when the next process call must parse a fresh packet; false while frames from the last
   * parsed packet are still waiting.
   */
  private boolean isNewPacket = true;
  /**
   * Frame sizes in bytes, in packet order, for the packet being split; the array doubles in size
   * when a packet holds more frames than it has room for.
   */
  private int[] arrayAUSize = new int[16];
  private int nextAUCount = 0;
  private int nextAUIndex = 0;

  private boolean enableRTPSync = false;
  
  private FrameParser ac3FrameParser = new FrameParser();
  private AudioFormat outputFormat = null;
  protected InternalCodecControl internalCodecControl = new InternalCodecControl(); 
  
  public FrameSplitter() {
    
    // The input encoding is "AC3/MULTIFRAMES" and the output encoding is "AC3", each at the three
    // sample rates in the parser's table.
    setSupportedFormats(CUSTOM_RTP, CUSTOM);
  }

  public String getName() {

    return PLUGIN_NAME;
  }
  
  protected void setSupportedFormats(String inFormat, String outFormat) {

    this.supportedInputFormats = new AudioFormat[]{
      new AudioFormat(inFormat, 48000.0, 16, 2),
      new AudioFormat(inFormat, 44100.0, 16, 2),
      new AudioFormat(inFormat, 32000.0, 16, 2)
    };
    this.supportedOutputFormats = new AudioFormat[]{
      new AudioFormat(outFormat, 48000.0, 16, 2),
      new AudioFormat(outFormat, 44100.0, 16, 2),
      new AudioFormat(outFormat, 32000.0, 16, 2)
    };
  }

  public Format[] getSupportedOutputFormats(Format roInFormat) {

    if (roInFormat == null)
      return supportedOutputFormats;
    if(! (roInFormat instanceof AudioFormat))
	    return new Format[0];

    return getMatchingOutputFormats(roInFormat);
  }

  protected Format[] getMatchingOutputFormats(Format in) {

    AudioFormat af = (AudioFormat) in;
    // Replaces the field itself, so after this call supportedOutputFormats holds only the one
    // format matching the input's sample rate and channel count.
    supportedOutputFormats = new AudioFormat[]{
      new AudioFormat(CUSTOM,
      af.getSampleRate(), 16, af.getChannels(),
      0, 1)
    };
    
    return supportedOutputFormats;
  }

  public void open() throws ResourceUnavailableException {
  }

  /**
   * Splits the input packet into single AC3 frames, one per output buffer.
   */
  public int process(Buffer inputBuffer, Buffer outputBuffer) {
    
    // Continuation path: the previous call already moved the input offset to the start of frame
    // nextAUIndex. If the copy fails, the rest of the packet is dropped and the next call parses a
    // new packet.
    if(! isNewPacket) {
      
      int inLength = inputBuffer.getLength();
      int inputOffset = inputBuffer.getOffset();
      int decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[nextAUIndex]);
      if(decodeResult == PlugIn.BUFFER_PROCESSED_FAILED) {
        
        isNewPacket = true;
      } else {
        
        inputBuffer.setOffset(inputOffset + arrayAUSize[nextAUIndex]);
        inputBuffer.setLength(inLength - arrayAUSize[nextAUIndex]);

        nextAUIndex++;
        // For example, with three frames the second call leaves nextAUIndex at 2 and asks for the
        // input again, and the third call reaches 3 and reports the packet as consumed.
        if(nextAUIndex < nextAUCount) {

          decodeResult = PlugIn.INPUT_BUFFER_NOT_CONSUMED;
          isNewPacket = false;
        } else {

          decodeResult = PlugIn.BUFFER_PROCESSED_OK;
          isNewPacket = true;
        }
      }
      
      return decodeResult;
    }
    
    if (inputBuffer.isEOM()) {
    
      outputBuffer.setLength(0);
      outputBuffer.setEOM(true);
      return PlugIn.BUFFER_PROCESSED_OK;
    }
    if (inputBuffer.isDiscard()) {
      
      outputBuffer.setLength(0);
      // A discarded input gives an empty output that is also marked as discard, and no frame is
      // parsed.
      outputBuffer.setFormat(outFormat);
      outputBuffer.setDiscard(true);
      return PlugIn.OUTPUT_BUFFER_NOT_FILLED;
    }
    
    // Get the given audio buffer
    int inLength = inputBuffer.getLength();
    long inTimeStamp = inputBuffer.getTimeStamp();
    int inputOffset = inputBuffer.getOffset();

    int seqNumber = (int) inputBuffer.getSequenceNumber();
    // Clearing these counts means a packet with no valid header leaves decodeResult at
    // BUFFER_PROCESSED_FAILED.
    nextAUCount = 0;
    nextAUIndex = 0;
        
    if (log.isDebugEnabled()) {
     log.debug("AC3 AUDIO Buffer " + seqNumber + 
                ", size = " + inLength + ", timestamp = " + inTimeStamp + 
                ", flags = 0x" + Integer.toHexString(inputBuffer.getFlags()));
    }

    // Parse the AC3 frames contained in the packet
    byte[] inData = (byte[]) inputBuffer.getData();
    
    int startOffset = inputOffset;
    int position = startOffset;
    int AC3DataSize = inLength;
    int remaining = inLength;
    boolean invalidData = false;
    
    // Parsing stops at the packet end, at the first bad header, or at a frame longer than the
    // bytes left. Any frames found before that point are still sent out.
    while(position < startOffset + AC3DataSize && !invalidData) {
      
      ac3FrameParser.reset();
      ac3FrameParser.analyze(inData, position, remaining);

      if (ac3FrameParser.isValid) {

        // The output format is built once, from the first valid frame seen by this instance, and
        // later frames do not change it.
        if(outputFormat == null)
          outputFormat = new AudioFormat(CUSTOM,
            ac3FrameParser.sampleRate, 16, ac3FrameParser.channels, 0, 1);

        // AC3 data, set to be copied
        int AC3UnitSize = ac3FrameParser.frameSize;
        // A frame running past the packet end is not taken.
        if (AC3UnitSize > remaining)
          break;
        if (nextAUCount >= arrayAUSize.length) {
          arrayAUSize = Arrays.copyOf(arrayAUSize, arrayAUSize.length * 2);
        }
        arrayAUSize[nextAUCount] = AC3UnitSize;
        nextAUCount++;

        position += AC3UnitSize;
        remaining -= AC3UnitSize;
      } else {

        log.error("Invalid MPEG audio data");
        invalidData = true;
      }
    }

    // Output the first frame; remaining frames are returned on the next calls
    int decodeResult = PlugIn.BUFFER_PROCESSED_FAILED;
    // With several frames, the first is copied now while nextAUIndex is 0, so it keeps the packet
    // time stamp. The input is then advanced past it and reported as not consumed, so the same
    // buffer comes back for the next frame.
    if (nextAUCount >1) {

      //Initialize the input data buffer with the first frame.
      inputBuffer.setOffset(startOffset);
      inputBuffer.setLength(AC3DataSize);
      decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[nextAUIndex]);
      inputBuffer.setOffset(startOffset + arrayAUSize[nextAUIndex]);
      inputBuffer.setLength(AC3DataSize - arrayAUSize[nextAUIndex]);
      
      nextAUIndex++;
      decodeResult = PlugIn.INPUT_BUFFER_NOT_CONSUMED;
      isNewPacket = false;
    }
    else if (nextAUCount == 1) {

      // Single frame packet
      inputBuffer.setOffset(startOffset);
      inputBuffer.setLength(AC3DataSize);

      decodeResult = fillNextAudioFrame(inputBuffer, outputBuffer, arrayAUSize[0]);
    }
    
    // Check we miss some packet or not
    if (lastSeqNumber == -1) {
      lastSeqNumber = seqNumber;
    } else {
      // Sequence numbers wrap at 16 bits. When 65535 is followed by 3, nextSeqNumber is 0 and
      // three packets are counted as skipped. When nextSeqNumber is 65534 and 2 arrives, the
      // difference is more than 0x8000, so the masked count gives 4 (65534, 65535, 0, 1).
      int nextSeqNumber = (lastSeqNumber + 1) & 0x0000FFFF;
      if (nextSeqNumber != seqNumber) {
        int skippedCount = 0;
        if (seqNumber > nextSeqNumber) {
          skippedCount = seqNumber - nextSeqNumber;
        } else if (nextSeqNumber - seqNumber > 0x8000) {
          skippedCount = (seqNumber - nextSeqNumber) & 0xFFFF;
        } else {
          // In this branch skippedCount stays 0, so the total in InternalCodecControl does not
          // change.
          System.out.println("AUDIO packet loss, ERROR");
        }
        internalCodecControl.addSkippedPackets(skippedCount);
        System.out.println("AUDIO packet loss, sequence number = " + seqNumber);
        System.out.println("AUDIO packet loss, nextSeqNumber   = " + nextSeqNumber);
        System.out.println("AUDIO packet loss, lastSeqNumber   = " + lastSeqNumber);
        System.out.println("AUDIO packet loss = " + skippedCount);

        log.debug("Buffer " + seqNumber + ", nextSeqNumber = " + nextSeqNumber + ", lastSeqNumber = " + lastSeqNumber + ", skipped = " + skippedCount);
      }
      
      lastSeqNumber = seqNumber;
    }
    
    return decodeResult;
  }
  
  private int fillNextAudioFrame(Buffer inputBuffer, Buffer outputBuffer, int nextFrameSize) {
    
    int inLength = nextFrameSize;
    long inTimeStamp = inputBuffer.getTimeStamp();
    int inputOffset = inputBuffer.getOffset();
    
    // The time stamp offset below uses the sample rate of the negotiated input format, not the
    // rate read by the parser.
    AudioFormat audioFormatIn = (AudioFormat) inFormat;
    byte[] inData = (byte[]) inputBuffer.getData();
    byte[] outData = (byte[]) outputBuffer.getData();
    // An existing output array is reused when it is large enough; otherwise an array of exactly
    // one frame's size replaces it.
    if (outData == null || outData.length < inLength) {

      outData = new byte[inLength];
      outputBuffer.setData(outData);
    }
    try {

      // The copy starts at the input buffer's current offset, which the callers move from frame to
      // frame. Going out of bounds ends the frame with BUFFER_PROCESSED_FAILED, before any output
      // field is set.
      System.arraycopy(inData, inputOffset, outData, 0, inLength);
    }catch(ArrayIndexOutOfBoundsException ex) {
      
      log.error("fillNextAudioFrame -> Invalid data, out of bound: srcSize=" + inData.length + 
              ", srcOff=" + inputOffset + ", dstSize=" + outData.length + ", cpySize=" + inLength);
      return PlugIn.BUFFER_PROCESSED_FAILED;
    }
    
    // startTime keeps the first time stamp seen while it is still 0; lastUTC is the wall clock
    // time in milliseconds.
    if(startTime == 0)
      startTime = inputBuffer.getTimeStamp();
    lastUTC = System.currentTimeMillis();
    lastTimeStamp = inTimeStamp;

    // Prepare buffer
    outputBuffer.setFormat(outputFormat);
    outputBuffer.setLength(inLength);
    outputBuffer.setOffset(0);

    long nextTimeStamp = inputBuffer.getTimeStamp();
    if(nextTimeStamp > 0) {

      // nextAUIndex is still the index of the frame being output, so the first frame keeps the
      // packet time stamp. Each AC3 frame holds 1536 samples, so for index 1 at 48000 Hz the
      // offset is 32,000,000 ns.
      long nextTimeStampOffset = (((long)nextAUIndex) * 1536L * 1000000000L) / ((long)audioFormatIn.getSampleRate());
      outputBuffer.setTimeStamp(nextTimeStamp + nextTimeStampOffset);
    }
    else
      outputBuffer.setTimeStamp(nextTimeStamp);
    
    // Set output flags.
    setOutputBufferFlags(inputBuffer, outputBuffer);
    outputBuffer.setSequenceNumber(nextOutputSeqNumber);
    nextOutputSeqNumber++;

    return PlugIn.BUFFER_PROCESSED_OK;
  }
  
  private void setOutputBufferFlags(Buffer inBuf, Buffer outBuf) {
    
    // enableRTPSync is set only through setRTPSync, and it is false by default.
    if(enableRTPSync) {
      
      //Copy all flags from input buffer
      outBuf.setFlags(inBuf.getFlags());
    }
    else {
      
      //Clear the 0x1000 flag and set the 0x60 flags.
      int flags = inBuf.getFlags();
      flags &= ~0x1000;
      flags |= 0x60;
      outBuf.setFlags(flags);
    }
  }
  
  /**
   * RTP parameters are accepted and ignored.
   */
  public void setRTPParam(String paramType, String paramContent) {
  }

  public void setRTPSync(boolean isEnabled) {

    enableRTPSync = isEnabled;
    if(isEnabled) {

      log.debug("setRTPSync - SYNC IS TRUE");
    }
    else {

      log.debug("setRTPSync - SYNC IS FALSE");
    }
  }

  /**
   * Adds up the packets that process finds missing from the input sequence numbers.
   */
  class InternalCodecControl implements MTCodecControl {
    
    private int totalPacketLostCount = 0;
    
    public void addSkippedPackets(int skippedCount) {
      
      totalPacketLostCount += skippedCount;
    }
    
    public int getSkippedPacketCount() {
      
      return totalPacketLostCount;
    }

    public Component getControlComponent() {

      return null;
    }

    public String getMediaType() {

      return MEDIA_TYPE;
    }

    public String getCodecFormat() {

      return CUSTOM_RTP;
    }
  }

  @Override
  public Object[] getControls() {

    Object[] superCtrl = super.getControls();
    int superLength = superCtrl.length;
    // The two extra slots hold the loss counter and this splitter, so callers can reach both
    // setRTPSync and the loss count.
    Object[] controlsToGive = new Object[superLength + 2];
    System.arraycopy(superCtrl, 0, controlsToGive, 0, superLength);
    controlsToGive[superLength] = internalCodecControl;
    controlsToGive[superLength + 1] = this;
    
    return controlsToGive;
  }

  public Component getControlComponent() {

    return null;
  }
}
