package com.briberia.streaming.tools.media.codec.video.mth264;

import com.briberia.streaming.tools.media.codec.MTAVDelayControl;
import com.briberia.streaming.tools.media.codec.MTAVDelayControlPanel;
import com.briberia.streaming.tools.media.codec.MTBufferDelay;
import com.briberia.streaming.tools.media.codec.MTCodec;
import com.briberia.streaming.tools.media.codec.MTCodecControl;
import com.briberia.streaming.tools.media.codec.MTRTPParameters;

import java.awt.Component;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;

import org.apache.log4j.Logger;

// Passes H264 frames through, optionally delaying them for audio/video alignment.
public class FrameSplitter extends MTCodec implements MTRTPParameters {

  private static final Logger log = Logger.getLogger(FrameSplitter.class);

  protected final static String PLUGIN_NAME  = "H264 Video Frame Splitter";
  protected final static String CUSTOM       = "H264";
  protected final static String CUSTOM_RTP   = "H264/MULTIFRAMES";
  protected final static String MEDIA_TYPE   = "StreamingVideo";

  protected long startTime          = 0;
  protected long lastUTC            = 0;
  protected long lastTimeStamp      = 0;
  protected int  lastSeqNumber      = -1;
  protected long processedCount     = 0;

  /**
   * Read only by setOutputBufferFlags: true keeps the input flags, false replaces FLAG_RTP_TIME
   * with FLAG_NO_SYNC.
   */
  private boolean enableRTPSync  = false;

  public FrameSplitter() {
    // Calls the override below, which ignores its arguments and always takes H264/MULTIFRAMES in
    // and H264 out.
    setSupportedFormats(CUSTOM_RTP, CUSTOM);
  }
    
  // specify the name
  public String getName()
  {
    return PLUGIN_NAME;
  }  
    
  // specify supported formats
  protected void setSupportedFormats(String inFormat, String outFormat)
  {
    // input format
    supportedInputFormats = new VideoFormat[]{new VideoFormat(CUSTOM_RTP)};
    // output format
    supportedOutputFormats = new VideoFormat[]{new VideoFormat(CUSTOM)};
  }
  
  // determine available target output formats
  protected Format[] getMatchingOutputFormats(Format in)
  {   
    // Every input format maps to the single H264 output, without checking in.
    return supportedOutputFormats;
  }


  // provide more convenient custom open
  public void open() throws ResourceUnavailableException
  {
  }

  private VideoFormat outputFormat;

  protected InternalCodecControl internalCodecControl = new InternalCodecControl();
  /**
   * Written through MTAVDelayControlImpl. It is read and written only under syncBufferDelay.
   */
  private long avAdjustmentInMs = 0;

  // for buffering
  private long bufferDelayInMs = -1;    // by default, retrieved from the input buffer duration
  
  /**
   * Changing the AV delay through this control drops the queue, so it is rebuilt with the new
   * total delay.
   */
  private MTAVDelayControlImpl avDelayControl = new MTAVDelayControlImpl();
  /**
   * Created lazily on the first timestamped buffer that needs a delay. Set back to null whenever
   * the AV delay changes.
   */
  private MTBufferDelay bufferDelay;
  /**
   * Guards bufferDelay and avAdjustmentInMs between process() and the AV delay control.
   */
  private Object syncBufferDelay = new Object();

  public int process(Buffer inputBuffer, Buffer outputBuffer)
  {
    if (inputBuffer.isEOM())
    {
      // Nothing to do. Mark outBuffer if necessary to be EOM and return.
      outputBuffer.setLength(0);
      outputBuffer.setEOM( true);
      return BUFFER_PROCESSED_OK;
    }
    else if (inputBuffer.isDiscard())
    {
      outputBuffer.setLength(0);
      outputBuffer.setFormat(outFormat);
      outputBuffer.setDiscard(true);
      return BUFFER_PROCESSED_OK | OUTPUT_BUFFER_NOT_FILLED;
    }   

    // get data
    final int inLength = inputBuffer.getLength();
    final long inTimeStamp = inputBuffer.getTimeStamp();
    final int seqNumber = (int) inputBuffer.getSequenceNumber();

    // get the delay from the input
    if (bufferDelayInMs < 0)
    {
      // look in the input properties
      final long delayDuration = inputBuffer.getDuration();
      // Duration is in nanoseconds and only a positive value is taken, so the delay comes from the
      // first buffer that has one. For example, 200000000 ns gives 200 ms.
      if (delayDuration > 0)
        bufferDelayInMs = delayDuration/1000000;
    }
    
    
    if (log.isDebugEnabled()) 
    {
      Thread me = Thread.currentThread(); 
      log.debug("[" + me.getId() + ", " + me.getPriority() + "] Buffer " + seqNumber +  ", size = " + inLength + ", timestamp = " + (inTimeStamp/1000000) + ", flags = 0x" + Integer.toHexString(inputBuffer.getFlags())); 
    }            
    
    // build buffer to be outputted; outputFormat stays null, as JMF hands the input buffer back to
    // the depacketizer, whose connection stops on a format it did not set, and reads a null format
    // downstream as the connection's own
    inputBuffer.setFormat(outputFormat);
    
    // if enough data buffered, we need to do some computations to choose if buffer is ready to be sent or not..
    if ((avAdjustmentInMs > 0) || (bufferDelayInMs > 0))
    {
      // The queue may be replaced by setAVDelayInMs at any time, so both checking and using it
      // must hold the lock.
      synchronized (syncBufferDelay)
      {
        // check if a buffer is already available
        if ((bufferDelay != null) && (bufferDelay.remove(outputBuffer)))
        {
          log.debug("VIDEO Buffer - Get pending buffered output,    seq = " + outputBuffer.getSequenceNumber() + " timestamp = " + (outputBuffer.getTimeStamp()/1000000) + ", length = " + outputBuffer.getLength()  + ", pool = " + bufferDelay.poolSize());
          // keep the input buffer for the next call
          processedCount++;
          // A queued frame is sent before new input is queued. Returning not consumed makes the
          // caller offer the same input again, so the queue drains one frame per call.
          return INPUT_BUFFER_NOT_CONSUMED;
        }
        else
        {  // nothing in queue available or delay not wanted
          // check if need to buffer!
          if (inputBuffer.getTimeStamp() <= 0)
          {
            // NO TIMESTAMP, drop for nothing
            lastSeqNumber = seqNumber;
            // Only the delay path drops untimed buffers; the no-delay path copies them through.
            outputBuffer.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
          }
          else
          {

            // full or not, package needs to be kept for later!

            
            if (bufferDelay == null)
              bufferDelay = new MTBufferDelay(PLUGIN_NAME, avAdjustmentInMs+bufferDelayInMs);
              
            // The queue was just sized from avAdjustmentInMs plus bufferDelayInMs; for example,
            // 100 ms plus 200 ms gives 300 ms.
            log.debug("VIDEO Buffer - Keeping data for delay, seq = " + inputBuffer.getSequenceNumber() + " timestamp = " + (inputBuffer.getTimeStamp()/1000000) + ", length = " + inputBuffer.getLength());

            // add that frame as a buffer
            bufferDelay.add(inputBuffer);

            if (bufferDelay != null)
            {
              // analyze
              if (bufferDelay.remove(outputBuffer))
              {
                log.debug("VIDEO Buffer - Get buffered output,    seq = " + outputBuffer.getSequenceNumber() + " timestamp = " + (outputBuffer.getTimeStamp()/1000000) + ", length = " + outputBuffer.getLength() + ", pool = " + bufferDelay.poolSize());

                // processedCount counts both the pending and the fresh output paths, so stats
                // appear every 500 sent frames.
                if ((processedCount%500) == 0)
                {
                  log.info("VIDEO Buffer - DELAY STATS, queue size = " + bufferDelay.size() + ", pool  = " + bufferDelay.poolSize() + ", delay = " + bufferDelay.getCurrentDelayInMs());
                }
              }
              else
              {
                // nothing ready yet
                // DISCARD BUFFER!
                log.debug("VIDEO Buffer - Skipping next output, queue size = " + bufferDelay.size() + ", delay = " + bufferDelay.getCurrentDelayInMs());
                lastSeqNumber = seqNumber;
                outputBuffer.setDiscard(true);
                // The input frame stays in the queue, so failing here only means no output this
                // call.
                return BUFFER_PROCESSED_FAILED;
              }
            }
          }
        }
      } // end synchronized
    }
    else
    {
      // NO DELAY USED, simply copy
      copyToOutput(inputBuffer, outputBuffer);
    }
  
      
    processedCount++;
    return BUFFER_PROCESSED_OK;
  }     
   
  /**
   * Copies metadata and data into inDst, with the data placed at index 0. It reallocates at twice
   * the source size when the array is missing or too small: a 3000-byte frame gets 6000 bytes, so
   * slightly larger frames reuse it.
   */
  private void copyToOutput(Buffer inSrc, Buffer inDst)
  {
    inDst.setFlags(inSrc.getFlags());
    inDst.setTimeStamp(inSrc.getTimeStamp());
    inDst.setDuration(inSrc.getDuration());
    inDst.setFormat(inSrc.getFormat());
    inDst.setLength(inSrc.getLength());
    inDst.setOffset(0);
    inDst.setSequenceNumber(inSrc.getSequenceNumber());
    
    final int srcSize = inSrc.getLength();
    byte[] dstData = (byte[]) inDst.getData();
    byte[] srcData = (byte[]) inSrc.getData();
    if (dstData == null) 
    {
      // data array does not exist so we need to allocate it
      int newSize = srcSize*2;
      dstData = new byte[newSize];
      inDst.setData(dstData);
    }
    else if (srcSize > dstData.length) 
    {
      // data array not big enough to hold data, allocate bigger
      int newSize = srcSize*2;
      dstData = new byte[newSize];
      inDst.setData(dstData);
    }

    // copy output
    System.arraycopy(srcData, inSrc.getOffset(), dstData, 0, srcSize);
  }
  
  // specify cool controls
  class InternalCodecControl implements MTCodecControl
  {
    private int totalPacketLostCount = 0;
    
    public void addSkippedPackets(int skippedCount)
    {
      totalPacketLostCount+=skippedCount;
    }
    
    public int getSkippedPacketCount()
    {
      return totalPacketLostCount;
    }      
    
    // returns the Component associated with PacketLossControl
    public Component getControlComponent()
    {
      return null;
    }
    
    public String getMediaType()
    {
      return MEDIA_TYPE;
    }
    
    public String getCodecFormat()
    {
      return CUSTOM_RTP;
    }
  }

  // AV Delay control
  class MTAVDelayControlImpl implements MTAVDelayControl
  {    
    private String prefKey = null;
    
    public Component getControlComponent()
    {      
      // Builds a new panel on each call.
      return new MTAVDelayControlPanel(this);
    }
  
    // store the associated preference key
    public void setPreferenceKey(String inPrefKey)
    {
      prefKey = inPrefKey;
    }
    
    // retrieve the registered settings
    public String getPreferenceKey()
    {
      return prefKey;
    }
    
    public void setAVDelayInMs(int inAVDelay)
    {
      // Frames still queued are lost with the old queue. The new delay and the null queue become
      // visible to process() together.
      synchronized (syncBufferDelay)
      {      
        log.warn(PLUGIN_NAME + " - Ajusting video delay to " + inAVDelay + " ms");
        bufferDelay = null; // rebuild it on incoming buffers
        avAdjustmentInMs = inAVDelay;
      }
    }
    public int getAVDelayInMs()
    {
      synchronized (syncBufferDelay)
      {        
        return (int) avAdjustmentInMs;
      }      
    }
  }  
  
  // specify specific controls
  public Object[] getControls() {
    Object[] superCtrl = super.getControls();

    int length = superCtrl.length;
    // Three extra controls: packet loss, AV delay, and this object as the MTRTPParameters control.
    Object[] thisCtrl = new Object[length + 3];
    System.arraycopy(superCtrl, 0, thisCtrl, 0, length);
    thisCtrl[length] = internalCodecControl;
    thisCtrl[length + 1] = avDelayControl;
    thisCtrl[length + 2] = this;
    return thisCtrl;
  }
  
  
  ///////// RTP SYNC STUFF
  
  // RTP -----------
  public void setRTPParam(String paramType, String paramContent)
  {
    
  }
  public void setRTPSync(boolean isEnabled)
  {
    this.enableRTPSync = isEnabled;
    
    if (isEnabled)
    {
      log.debug("setRTPSync - SYNC IS TRUE");
    }
    else
    {
      log.debug("setRTPSync - SYNC IS FALSE");
    }
  }
  
  // component
  public Component getControlComponent()
  {
    return null;
  }
  
  // helper to set good flags
  private void setOutputBufferFlags(Buffer inBuf, Buffer outBuf)
  {
    if (enableRTPSync)
    {
      outBuf.setFlags(inBuf.getFlags());
    }
    else
    {
      int flags = inBuf.getFlags() & ~Buffer.FLAG_RTP_TIME;  // clean this flag
      // Without RTP sync, timestamps are no longer RTP time and the buffer is marked to be neither
      // dropped nor held.
      flags |= Buffer.FLAG_NO_SYNC; // neither drop nor wait
      outBuf.setFlags(flags);
    }
  }
}
