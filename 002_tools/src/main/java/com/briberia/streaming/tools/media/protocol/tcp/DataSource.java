package com.briberia.streaming.tools.media.protocol.tcp;

import com.briberia.common.util.PreferencesFacade;
import com.briberia.streaming.tools.rtsp.RTSPClient;
import com.briberia.streaming.tools.rtsp.RTSPErrorException;
import com.sun.media.protocol.Streamable;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Time;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.rtcp.SourceDescription;

import org.apache.log4j.Logger;

/**
 * TCP PUSH DataSource implementation
 */
public class DataSource extends PushBufferDataSource implements Streamable {
	
    private static final Logger log = Logger.getLogger(DataSource.class);

    // attributes
    private String urlString = ""; // RTSP URL
    private RTSPClient rtspClient; // client

    private TCPHandler tcpHandler;
    private TCPStream tcpStream;
    private PushBufferStream pushSourceStreams[] = null;
    private boolean isStarted = false;
    
    private int MAX_SIZE = 2000; //maxPacketSize
        
    /**
     * Constructor - sets url and rtsp client
     * 
     */
    public DataSource(String url, RTSPClient client) {
        urlString = url;
        rtspClient = client;
    }
    
    /**
     * gets the URL name
     */
    public String getUrlName() {
    	return urlString;
    }
    
    /**
     * gets the streams
     */
    public PushBufferStream[] getStreams() {
    	return pushSourceStreams;
    }

    /**
     * Initialize the DataSource (TCP version)
     */
    public void connect() throws IOException {    	
        tcpHandler = new TCPHandler(rtspClient);    
        tcpStream = new TCPStream(tcpHandler);
        
        pushSourceStreams = new PushBufferStream[1];
        pushSourceStreams[0] = tcpStream;
        
        log.info("DataSource (TCP) -> CONNECT");
    }
    
    /**
     * disconnects the data source from the host (TCP version)
     */
    public void disconnect() {
    	// The handler is joined before the stream, so the stream stops only after packet delivery
    	// has ended.
    	if (tcpHandler != null) {
    		tcpHandler.close();
    		tcpHandler = null;
    	}
    	if (tcpStream != null) {
    		tcpStream.close();
    		tcpStream = null;
    	}
		pushSourceStreams[0] = null;
		
		isStarted = false;
		
		log.info("DataSource (TCP) -> DISCONNECT");
    }
    
    /**
     * gets the content type
     */
    @Override
	public String getContentType() {
    	return "RAW";
    }

    /**
     * gets the control
     */
	public Object getControl(String controlType) {
		return null;
	}

	/**
	 * gets the controls
	 */
	public Object[] getControls() {
		return new Object[0];
	}

	/**
	 * gets the duration
	 */
	@Override
	public Time getDuration() {
		// Time(long) is in nanoseconds. This maximum marks a live stream with no end.
		return new Time(Long.MAX_VALUE);
	}
		
	/**
	 * starts sending the data (TCP version)
	 */
	@Override
	public void start() throws IOException {
		log.info("DataSource (TCP) -> START");
		
		if (isStarted) {
			tcpHandler.pause(false);
		}
		else {
			// setDaemon must precede start(). A thread starts only once, so later start() calls
			// just un-pause the handler.
			tcpHandler.setDaemon(true);
			// The consumer starts before the producer that fills the queue.
			tcpStream.start();
			tcpHandler.start();
			
			isStarted = true;
		}
	}
	
	/**
	 * stops receiving the data
	 */
	@Override
	public void stop() throws IOException {
		log.info("DataSource (TCP) -> STOP");
		if (tcpHandler != null) {
			tcpHandler.pause(true);
		}
	}
	
	/**
	 * checks if stream is pre-fetchable (rtp style)
	 */
	public boolean isPrefetchable() {
		return false;
	}
	
	/**
	 * Utility method get short from bytes
	 * @param inHb hibyte
	 * @param inLb lobyte
	 * @return short value as an int
	 */
	private int getShort(byte inHb, byte inLb) {
		// Unsigned, 0..65535. For example, 0x12,0x34 gives 4660.
		return ((inHb & 0xff) << 8) | (inLb & 0xff);
	}
	
	/**
	 * Utility method get int from bytes
	 * @param inB0 byte 0
	 * @param inB1 byte 1
	 * @param inB2 byte 2
	 * @param inB3 byte 3
	 * @return int value as a long
	 */
	private long getInt(byte inB0, byte inB1, byte inB2, byte inB3) {
		// Unsigned 32-bit value. The long keeps values of 2^31 and above positive.
		return ((long)(inB0 & 0xff) << 24)	| ((inB1 & 0xff) << 16) | ((inB2 & 0xff) << 8) | (inB3 & 0xff);
	}

	/**
	 * TCP Handler Thread
	 */
	public class TCPHandler extends Thread {
		
		private RTSPClient rtspClient;
		private Socket rtspSocket; // rtsp socket
		
		private volatile boolean closed = false; // kill signal
		private volatile boolean paused = false; //pause signal
		
		private final int QUEUE_SIZE = 30;
		private final int RTSP_HEADER_SIZE = 4;
		/**
		 * One full 65535-byte frame plus its 4-byte header and the next frame's 4-byte header fits
		 * in 65544 bytes.
		 */
		private final int READ_BUFFER_SIZE = 64*1024 + 2*RTSP_HEADER_SIZE;
		
		private final int READ_TIMEOUT_MS = 2500;
		private final int READ_DELAY_MS = 25;
		private final int MAX_READ_RETRY = 5;
								
		private int sequenceNumberCycles = 0; // calculated cycles
		private int lastSequenceNumber = -1; // last read player seq
		private boolean isNextFrameRTCP = false; // is the next read buffer and RTCP packet
		
		protected LinkedBlockingQueue<byte[]> receiveQueue; // player buffer
		private RTCPReceiverReport receiverReport; // player RR
		private boolean hasReceivedSR = false;
		private String sourceDesc;
		
		/**
		 * Constructor
		 */
		public TCPHandler(RTSPClient client) {
			rtspClient = client;
			rtspSocket = client.getTcpSocket();
			
			// create a fixed receive queue
			receiveQueue = new LinkedBlockingQueue<byte[]>(QUEUE_SIZE); // fixed size
		}
		
		public void run() {
			log.debug("TCPHandler Thread started...");
			boolean connectionError = false;
			
			// start the stream (readRTP)
			try {
				if (!closed) {
					rtspClient.startRTPstream();
				}
			} catch (IOException ex) {
				log.error("TCPHandler Thread startRTPstream ERROR: " + ex.toString());
				closed = true;
				connectionError = true;
			}
			
			// the rtsp socket input stream
			InputStream inStrm = null;
			OutputStream outStream = null;
			
			try {
				if (!closed) {
					inStrm = rtspSocket.getInputStream();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				log.error("TCPHandler Thread getInputStream ERROR: " + ex.toString());
			}
			
			try {
				if (!closed) {
					outStream = rtspSocket.getOutputStream();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				log.error("TCPHandler Thread getInputStream ERROR: " + ex.toString());
			}
			
			try {
				if (!closed) {
					rtspSocket.setSoTimeout(READ_TIMEOUT_MS);
				}
			} catch (SocketException ex) {
				ex.printStackTrace();
				log.error("TCPHandler Thread setSoTimeout ERROR: " + ex.toString());
			}         
			
			if (inStrm != null) {
				// the read buffer is defined here
				ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);

				// main loop - reads in the transport stream and sends out to the stream buffer
				while (!closed) {
					if (!paused) {
						try {
							do {
								// Reset for each frame. More than 5 empty reads in a row, about
								// 150 ms of sleeping, ends the session as EOF.
								int noDataCounter = 0;

								// get byte[] from read buffer
								byte[] readyBuffer = parse(readBuffer);

								while (readyBuffer == null) {
									final int READ_SIZE = 256;
									byte[] readBytes = new byte[READ_SIZE];
									int len = 0;

									try {
										// Reads are capped by the space left in readBuffer, so
										// put() cannot overflow it.
										len = inStrm.read(readBytes, 0, Math.min(READ_SIZE, readBuffer.remaining()));
										log.debug("TCPHandler SOCKET READ SIZE(" + len + ")");

										// A return of -1 (end of stream) lands in the else branch
										// along with 0.
										if (len > 0) {
											// read some bytes...
											readBuffer.put(readBytes, 0, len);
											readyBuffer = parse(readBuffer);
										}
										else {
											// len = 0, no data available	
											Thread.sleep(READ_DELAY_MS); // wait a bit...

											// did we reach the end of this sesh?
											noDataCounter++;
											if (noDataCounter > MAX_READ_RETRY) {
												log.warn("TCPHandler SOCKET READ EOF for URL: " + rtspClient.getURL());
												throw new IOException("TCPHandler SOCKET READ EOF");
											}
										}
									} catch(SocketTimeoutException ex) {
										// did we reach the end of this sesh?
										log.warn("TCPHandler SOCKET READ TIMEOUT for URL: " + rtspClient.getURL());
										throw new IOException("TCPHandler SOCKET READ EOF");
									}
								}	
								
								log.debug("TCPHandler SOCKET READ FRAME READY SIZE(" + readyBuffer.length + "), READ BUFFER SIZE = " + readBuffer.position());
								
								if (isNextFrameRTCP) {
									RTCPSenderReport rtcpSR = new RTCPSenderReport(readyBuffer);
									rtcpSR.parseData();

									log.info("TCPHandler SOCKET SR, SIZE = " + readyBuffer.length + ", " + rtcpSR.toString());
									
									// The receiver report is built once, from the SSRC of the
									// first sender report. Later reports reuse it.
									if (receiverReport == null) {
										// only need one instance of a receiver report
										receiverReport = new RTCPReceiverReport(rtcpSR.getSSRC());
									}
									
									// -1 means no RTP packet has been seen yet. A real sequence
									// number of 0 also counts as none here.
									if (lastSequenceNumber > 0) {
										receiverReport.sequenceNumberCyclesCount = sequenceNumberCycles;
										receiverReport.highestSequenceNumberReceived = lastSequenceNumber;
									}
									
									// send receiver report
									if (outStream != null) {
										byte[] rr = receiverReport.generateReport();
										outStream.write(rr);
										outStream.flush();
										log.info("TCPHandler SOCKET RR, SIZE = " + rr.length);
									}
																		
									if (rtcpSR.getSourceDescription().size() > 0) {
										SourceDescription srcDesc = (SourceDescription) rtcpSR.getSourceDescription().elementAt(0);
										if (srcDesc != null) {
											sourceDesc = srcDesc.getDescription();
										}
									}
									
									hasReceivedSR = true;
								}
								else if (readyBuffer.length < 4) {
									log.warn("TCPHandler SOCKET packet too small, SIZE = " + readyBuffer.length);
								}
								else {
									// queue the transport packet
									int queueSize = receiveQueue.size()+1;
									log.debug("TCPHandler SOCKET cue, SIZE = " + readyBuffer.length + ", QUEUE(" + queueSize + ")");

									int sequenceNumber = getShort(readyBuffer[2], readyBuffer[3]);
									if (lastSequenceNumber > 0) {
										// Sequence numbers are 16 bits, so any drop is counted as
										// a wrap to a new cycle.
										if (sequenceNumber < lastSequenceNumber) {
											// new cycle
											sequenceNumberCycles++; // sequence number rollover not an error...
											log.debug("TCPHandler SOCKET NEW SEQ CYCLE, LAST = " + lastSequenceNumber + ", NEW = " + sequenceNumber);
										}
									}

									lastSequenceNumber = sequenceNumber;

									// The queue holds 30 packets. If it stays full for 1 second,
									// the packet is dropped and offer() returns false, which is
									// ignored.
									receiveQueue.offer(readyBuffer, 1000, TimeUnit.MILLISECONDS); // kick back after 1 sec timeout..
								}
								
							} while (!paused && !closed);
							
						} catch (IOException ex) {
							log.info("TCPHandler Thread IO stopped");
							connectionError = true;
							closed = true;
						} catch (Exception ex) {
							ex.printStackTrace();
							log.error("TCPHandler Thread exception : " + ex.toString());
							closed = true; // kill the sucker
						}
					}
					else {
						// wait for pause to be turned off
						try {
							Thread.sleep(10); // check again in 10ms
						} catch (InterruptedException e) {
							log.debug("TCPHandler Thread exception : " + e.toString());
							closed = true; // kill the sucker
						}
					}
				}
				
				try {
					try {
						// rtspClient.close() is reached whether or not the stop request succeeds.
						if (!connectionError) {
							// don't call stop stream if connection failed
							// stop this sesh on the rtpPlyer
							rtspClient.stopRTPstream();
						}
					} catch (RTSPErrorException ex) {
						log.info("TCPHandler FAILED STOP STREAM");
					}

					// close the sesh
					rtspClient.close();
				}
				
				catch (Exception ex) {
					log.error("TCPHandler Thread close ERROR: " + ex.toString());
				}
				
				log.debug("TCPHandler Thread done!");
			}
		}
		
		private byte[] parse(ByteBuffer inReadBuffer) {
			byte[] readBytes = inReadBuffer.array();
			int readSize = inReadBuffer.position();
			
			if (readSize < RTSP_HEADER_SIZE) {
				// not enough to parse
				return null;
			}
			
			int position = 0;
			int frameSize = 0;
			int framePos = 0;
			boolean isNextFrameReady = false;
			// Set as a side effect for the frame this call returns; run() reads it right after
			// parse() returns.
			isNextFrameRTCP = false;
			
			// Interleaved framing is '$', a channel byte, then a 16-bit big-endian length. Channel
			// 0 is read as RTP data and channel 1 as RTCP. The loop stops 4 bytes short of the
			// data read, so position+3 is always inside it.
			while (position <= (readSize-RTSP_HEADER_SIZE) && !isNextFrameReady) {
				if (frameSize == 0) {
					// searching for a new frame
					if (readBytes[position] == '$' && readBytes[position+1] == 0x00) {	
						frameSize = getShort(readBytes[position+2], readBytes[position+3]);
						framePos = position + RTSP_HEADER_SIZE;
						
						position += (RTSP_HEADER_SIZE + frameSize);
					}
					else if (readBytes[position] == '$' && readBytes[position+1] == 0x01) {
						frameSize = getShort(readBytes[position+2], readBytes[position+3]);
						framePos = position + RTSP_HEADER_SIZE;
						
						position += (RTSP_HEADER_SIZE + frameSize);
						isNextFrameRTCP = true;
					}
					else {
						position++;
					}
				}
				else {
					// ready to check for next frame
					if (readBytes[position] == '$' && readBytes[position+1] == 0x00) {	
						isNextFrameReady = true;
					}
					else if (readBytes[position] == '$' && readBytes[position+1] == 0x01) {	
						isNextFrameReady = true;
					}
					else {
						// frame out of sync somehow...
						frameSize = 0;
						position = framePos;
						isNextFrameRTCP = false;
					}
				}
			}

			if (isNextFrameReady) {
				byte[] readyFrame = new byte[frameSize];
				System.arraycopy(readBytes, framePos, readyFrame, 0, frameSize);
				int newStartPosition = framePos + frameSize;
				
				// fix the read buffer pointer
				inReadBuffer.position(newStartPosition);
				inReadBuffer.compact();
				inReadBuffer.position(readSize - newStartPosition);
				
				return readyFrame;					
			}
			
			// not ready yet...
			return null;
		}
		
		/**
		 * close the sessions/streams
		 */
		public void close() {
			closed = true;
			try {
				// Waits for run() to see the flag. A blocked socket read can hold this for up to
				// READ_TIMEOUT_MS.
				join();
			} catch (InterruptedException e) {
				log.error("TCPHandler CLOSE ERROR: " + e.toString());
			}
		}
		
		/**
		 * pause the handler
		 */
		public void pause(boolean isPaused) {
			
			if (isPaused) {
				log.debug("TCPHandler Thread PAUSE");
			}
			else {
				log.debug("TCPHandler Thread UN-PAUSE");
			}
			paused = isPaused;
		}
		
		/**
		 * get the packet with timeout
		 */
		byte[] getNextPacket() throws InterruptedException {
			// The short timeout lets TCPStream service the output and check its closed flag even
			// when no packets arrive.
			return receiveQueue.poll(10, TimeUnit.MILLISECONDS); // block with a small timeout
		}
		
		/**
		 * is it time for some logging?
		 */
		boolean isTimeToLogInfo() {
			// One-shot flag, set by each sender report and cleared when read, so there is one info
			// log per report.
			if (hasReceivedSR) {
				hasReceivedSR = false;
				return true;
			}
			else {
				return false;
			}
		}
		
		/**
		 * get the source desc
		 */
		String getSourceDesc() {
			return sourceDesc;
		}
	}
	
	/**
     * TCP STREAM Thread
     */
	public class TCPStream extends Thread implements PushBufferStream {
				
		private BufferTransferHandler outputHandler;
		private TCPHandler tcpHandler; // packet handler
		
		private Format udpFormat; // definition of the format
		private ContentDescriptor cd; // the content descriptor

		private StreamBuffer streamBuffer; // contiguous buffer resource
		private volatile boolean closed = false; // kill signal

		private final int RTP_HEADER_SIZE = 12;

		private final int DEFAULT_STREAM_DELAY_IN_MS = 2500;
		private int streamDelayInMs = DEFAULT_STREAM_DELAY_IN_MS;
		private long timestampCycles = 0; // calculate the time/date cycles
		private long lastTimeStamp = -1; // calculate rolover
		private String sourceDesc;
		
		private StreamBufferControlImpl streamBufferControl; // stream buffer control

		/**
		 * Constructor
		 * 
		 */
		TCPStream(TCPHandler inTCPHandler) {
			tcpHandler = inTCPHandler;
			
			cd = new ContentDescriptor("RAW");
			udpFormat = new VideoFormat("MP2T/RTP");
			
			// set the system DEFAULT delay
			String systemDefault = System.getProperty("com.briberia.streaming.tools.media.protocol.tcp.stream_delay_in_ms");
			// The system property sets the default. The per-URL preference below overrides it. A
			// non-numeric value throws NumberFormatException out of the constructor.
			if (systemDefault != null) {
				if (systemDefault.length() > 0) {
					streamDelayInMs = Integer.parseInt(systemDefault);
				}
			}

			// override with a per url
			PreferencesFacade prefs = PreferencesFacade.getInstance();
			streamDelayInMs = prefs.getInt("miranda/icontrol/tcp_buffer_delays", urlString, streamDelayInMs);

			// The delay must stay within 0..30000 ms. Any value outside that range falls back to
			// 2500 ms.
			if (streamDelayInMs < 0) {
				streamDelayInMs = DEFAULT_STREAM_DELAY_IN_MS;
			}
			else if (streamDelayInMs > (30*1000)) {
				streamDelayInMs = DEFAULT_STREAM_DELAY_IN_MS;
			}
			 
			streamBufferControl = new StreamBufferControlImpl(this, streamDelayInMs);
			streamBuffer = new StreamBuffer("TCPStream", streamDelayInMs);
		}

		/**
		 * update the buffer delay in ms.
		 */
		public void updateBufferDelayInMs(final int inBufferDelay) {
			// Same lock that run() and read() use, so a reset cannot interleave with add() or
			// remove().
			synchronized(streamBuffer) {
				streamDelayInMs = inBufferDelay;
				log.warn("TCPStream STORE reset buffer, new delay is: " + inBufferDelay + " ms");
				streamBuffer.reset();
 				streamBuffer.updateBufferDelay(inBufferDelay);
			}
		}
		
		/**
		 * Thread main loop
		 */
		public void run() {
			log.debug("TCPStream Thread started...");
			int lastSeqNumber = -1;

			while (!closed) {
				try {
					// get the next buffer
					byte[] dp = tcpHandler.getNextPacket();
					if (dp != null) {
						if (dp.length > RTP_HEADER_SIZE) {
							// store in streamBuffer
							Buffer nextBuffer = new Buffer();
							nextBuffer.setData(dp);

							int readSize = dp.length;
							int sequenceNumber = getShort(dp[2], dp[3]); // the stream sequence number
							long timeStamp = getInt(dp[4], dp[5], dp[6], dp[7]);
							
							// Timestamps are 32-bit. A drop is counted as a wrap, and each cycle
							// adds 2^32 ticks.
							if (lastTimeStamp > 0) {
								if (timeStamp < lastTimeStamp) {
									// new cycle
									timestampCycles++; // timestamp rollover not an error...
								}
							}
							lastTimeStamp = timeStamp;

							timeStamp += timestampCycles*0x100000000L; // extend past the 32 bit rollover
							// The RTP clock runs at 90 kHz, so 90 ticks make 1 ms. For example,
							// 180000 ticks give 2000 ms, and after one wrap 500 ticks give
							// (4294967296+500)/90 = 47721864 ms.
							timeStamp /= 90L; // conversion to millis
							
							log.debug("TCPStream STORE SEQ(" + sequenceNumber + ") SIZE(" + readSize + ") TIMESTAMP(" + timeStamp + ") DELAY(" + streamBuffer.getCurrentDelayInMs() + ")"); 

							// keep track of skipped packets
							int skippedCount = 0;
							// Expected is last+1 modulo 65536. Example: last 100, got 105, so 4
							// were skipped. Backward jumps log a skip count of 0.
							if (lastSeqNumber > 0) {
								int nextSeqNumber = (lastSeqNumber+1) & 0xffff;
								if (nextSeqNumber != sequenceNumber) {
									// track the skips
									if (sequenceNumber > nextSeqNumber) {
										skippedCount = sequenceNumber - nextSeqNumber;
									}
									else if (nextSeqNumber - sequenceNumber > 0x8000) {
										// rollover TS packet count
										skippedCount = (sequenceNumber - nextSeqNumber) & 0xffff;
									}
																		
									log.warn("TCPStream STORE SEQ(" + sequenceNumber +") SKIPPED = " + skippedCount);
								}
							}
							lastSeqNumber = sequenceNumber;
							
							// The payload starts after the fixed 12-byte RTP header. The packet
							// must be longer than that, as checked above.
							nextBuffer.setLength(readSize-RTP_HEADER_SIZE);
							nextBuffer.setOffset(RTP_HEADER_SIZE);
							nextBuffer.setSequenceNumber(sequenceNumber);
							nextBuffer.setTimeStamp(timeStamp);

							synchronized(streamBuffer) {
								try {
									streamBuffer.add(nextBuffer);
								} catch (StreamBufferException ex) {
									if (sourceDesc != null) {
										log.warn("TCPStream (" + sourceDesc + ") STORE reset buffer, stream buffer exception: " + ex.toString());
									}
									else {
										log.warn("TCPStream STORE reset buffer, stream buffer exception: " + ex.toString());
									}
									// A failed add() clears the whole buffer, so playback restarts
									// after the full delay.
									streamBuffer.reset();
								}
							}
						}
						else {
							log.warn("TCPStream Thread tcp packet too small, size = " + dp.length);
						}
					}
					
					// it's time to log some info?
					if (tcpHandler.isTimeToLogInfo()) {
						if (sourceDesc == null) {
							sourceDesc = tcpHandler.getSourceDesc();
						}
						log.info("TCPStream (" + sourceDesc + ") STORE BUFFER SIZE (" + streamBuffer.sizeInBytes() + ", " + streamBuffer.maxAllocation() + ") DELAY = " + streamBuffer.getCurrentDelayInMs() + " ms");
					}
					
					// service the stream
					if (!closed && outputHandler != null) {
						// transferData() calls back into read() on this thread. The lock is
						// reentrant, so it holds across the callback.
						synchronized(streamBuffer) {
							if (streamBuffer.isStarted()) {
								// make sure the buffer is started before checking for ready buffers
								while (streamBuffer.isNextBufferReady() && !closed && outputHandler != null) {
									outputHandler.transferData(this);
								}
							}
							else {
								log.debug("TCPStream CHECK NOT STARTED DELAY(" + streamBuffer.getCurrentDelayInMs() + ")");
							}
						}
					}
				} catch (Exception e) {
					log.error("TCPStream Thread exception : " + e.toString());
					closed = true; // kill the sucker
				}
			}
			
			log.debug("TCPStream Thread done!");
		}

		/**
		 * close the handler
		 */
		public void close() {
			closed = true;
			try {
				join();
			} catch (InterruptedException e) {
				log.error("TCPStream CLOSE ERROR: " + e.toString());
			}
		}

		/**
		 * gets the control
		 */
		public Object getControl(String controlType) {
			return null;
		}

		/**
		 * gets the controls
		 */
		public Object[] getControls() {
			Object[] thisCtrl = new Object[1];
			thisCtrl[0] = streamBufferControl;
			return thisCtrl;
		}

		/**
		 * gets the content descriptor
		 */
		public ContentDescriptor getContentDescriptor() {
			return cd;
		}

		/**
		 * gets the content length
		 */
		public long getContentLength() {
			return -1; //LENGTH_UNKNOWN;
		}
		
		/**
		 * checks when stream has ended
		 */
		public boolean endOfStream() {
			return false;
		}

		/**
		 * gets the minimum transfer size of the stream
		 */
		public int getMinimumTransferSize() {
			return MAX_SIZE; // recommended buffer size
		}

		/**
		 * gets the format
		 */
		public Format getFormat() {
			return udpFormat;
		}

		/**
		 * reads from the stream
		 */
		public void read(Buffer buffer) throws IOException {
			synchronized(streamBuffer) {
				if (streamBuffer.remove(buffer)) {
					log.debug("TCPStream READ SEQ(" + buffer.getSequenceNumber() + ") SIZE(" + buffer.getLength() + ") TIMESTAMP(" + buffer.getTimeStamp() + ") DELAY(" + streamBuffer.getCurrentDelayInMs() + ")");
				}
				else {
					log.error("TCPStream READ ERROR, no buffer ready");
				}
			}
		}
		
		/**
		 * Inner class implementation of the StreamBufferControl
		 */
		class StreamBufferControlImpl implements StreamBufferControl {

			private String prefKey;
			private TCPStream owner;
			private int streamDelayInMs;
			
			public StreamBufferControlImpl(TCPStream inOwner, int inStreamDelayInMs) {
				// The preference key defaults to the URL, the same key used to look up the stored
				// delay in the TCPStream constructor.
				prefKey = urlString;
				owner = inOwner;
				streamDelayInMs = inStreamDelayInMs;
			}
			
			/**
			 * gets the control component
			 */
			public Component getControlComponent() {
				return new StreamBufferControlPanel(this);
			}
			
			/**
			 * sets the preference key
			 */
			public void setPreferenceKey(String inPrefKey) {
				this.prefKey = inPrefKey;
			}

			/**
			 * gets the preference key
			 */
			public String getPreferenceKey() {
				return prefKey;
			}

			/**
			 * sets the buffer delay in ms
			 */
			public void setBufferDelayInMs(int inBufferDelay) {
				// Sets the new delay and resets the underlying stream buffer, dropping any
				// buffered data.
				streamDelayInMs = inBufferDelay;
				
				// update underlying buffer...
				owner.updateBufferDelayInMs(inBufferDelay);
			}
			
			/**
			 * gets the buffer delay in ms
			 */
			public int getBufferDelayInMs() {
				return streamDelayInMs;
			}
		}

		/**
		 * sets the transfer handler
		 */
		public void setTransferHandler(BufferTransferHandler transferHandler) {
			this.outputHandler = transferHandler;
		}
	}
}
