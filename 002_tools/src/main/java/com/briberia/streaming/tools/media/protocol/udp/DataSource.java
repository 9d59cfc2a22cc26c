/*
 * Receives UDP datagrams, unicast or multicast, on the address and port taken from a udp URL, and
 * pushes each datagram to JMF as one Buffer. Two threads cooperate through two bounded queues:
 * UDPHandler takes an empty packet from a pool, fills it from the socket and queues it. UDPStream
 * takes each queued packet, lets the transfer handler pull it through read, then returns it to the
 * pool. Calls must go constructor, connect, start, with stop pausing and disconnect shutting down.
 * The outer maxsize field is shared by both inner classes.
 */
package com.briberia.streaming.tools.media.protocol.udp;

import com.sun.media.protocol.Streamable;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Time;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

import org.apache.log4j.Logger;

public class DataSource extends PushBufferDataSource implements Streamable
{
	private static final Logger log = Logger.getLogger(DataSource.class);
	private String urlString = "";
	private String urlIP = "";
	private int urlPort = 0;
	private UDPHandler udpHandler;
	private UDPStream udpStream;
	private PushBufferStream[] pushSourceStreams = null;
	private DatagramSocket udpSocket;
	private boolean isStarted = false;
	private int maxsize = 2000;
	
	public DataSource(String url)
	{
		urlString = url;
		String substr6ofURL = url.substring(6);				// remove 'udp://'
		String ipAddrString = substr6ofURL.substring(0,substr6ofURL.indexOf(':'));
		urlIP = ipAddrString;
		try
		{
			// URL only parses the port. A URL with no port gives -1, and a parse failure leaves
			// urlPort at 0.
			URL tmp = new URL("http://"+substr6ofURL);		// just to get port number from url
			urlPort = tmp.getPort();
			log.debug("DataSource (UDP) -> " + url + ", new session");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * A multicast address joins the group on a socket bound to the port on every interface. Any
	 * other address binds to that local address and port. Every failure is printed and turned into
	 * null, which connect reports as an IOException.
	 */
	private DatagramSocket InitSocket(String sockaddress, int sockport)
	{
		InetAddress addr = null;
		DatagramSocket sock = null;
		
		try
		{
			addr = InetAddress.getByName(sockaddress);
			if (addr.isMulticastAddress()) {
				MulticastSocket msock = new MulticastSocket(sockport);
				msock.joinGroup(addr);
				sock = msock;
			} else {
				sock = new DatagramSocket(sockport,addr);
			}
			sock.setReceiveBufferSize(1048576);
			
			return sock;
		}
		catch (SocketException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public String getUrlName()
	{
		return urlString;
	}
	
	public PushBufferStream[] getStreams()
	{
		return pushSourceStreams;
	}
	
	/**
	 * Must run before start, because start uses the handler and stream created here.
	 */
	public void connect() throws IOException
	{
		udpSocket = InitSocket(urlIP,urlPort);
		if (udpSocket == null)
			throw new IOException("Cannot open UDP socket for " + urlString);
		
		udpHandler = new UDPHandler(udpSocket);
		udpStream = new UDPStream(udpHandler);
		
		pushSourceStreams = new PushBufferStream[1];
		pushSourceStreams[0] = udpStream;
		
		log.debug("DataSource (UDP) -> CONNECT");
	}
	
	/**
	 * Sets close flags, closes the socket and interrupts the stream thread, so neither thread
	 * stays blocked. A second call does nothing because udpHandler is already null.
	 */
	public void disconnect()
	{
		if (udpHandler != null) {
			udpStream.close();
			udpHandler.close();
			udpSocket.close();
			udpStream.interrupt();
			udpHandler = null;
			pushSourceStreams[0] = null;
			isStarted = false;
		}
		log.debug("DataSource (UDP) -> DISCONNECT");
	}
	
	public String getContentType()
	{
		return "RAW";
	}
	
	public Object getControl(String controlType)
	{
		return null;
	}
	
	public Object[] getControls()
	{
		return new Object[0];
	}
	
	public Time getDuration()
	{
		// Long.MAX_VALUE nanoseconds stands for an unbounded live source.
		return new Time(Long.MAX_VALUE);
	}
	
	public void start() throws IOException
	{
		log.debug("DataSource (UDP) -> START");
		
		// A Thread can be started only once, so only the first call starts both threads. Later
		// calls just clear the pause flag.
		if (isStarted)
		{
			udpHandler.pause(false);
		}
		else
		{
			udpHandler.setDaemon(true);
			udpHandler.start();
			udpStream.start();
			isStarted = true;
		}
	}
	
	public void stop() throws IOException
	{
		log.debug("DataSource (UDP) -> STOP");
		
		// Only reception pauses. UDPStream keeps delivering packets that are already queued.
		if (udpHandler != null)
			udpHandler.pause(true);
	}
	
	public boolean isPrefetchable()
	{
		return false;
	}
	
	public class UDPHandler extends Thread
	{
		private DatagramSocket mysock;
		private volatile boolean closed = false;
		private volatile boolean paused = false;
		/**
		 * Both queues share this bound, and only 30 packets ever exist. So put into either queue
		 * cannot block for lack of room.
		 */
		private final int QUEUE_SIZE = 30;
		protected LinkedBlockingQueue<DatagramPacket> freeQueue;
		protected LinkedBlockingQueue<DatagramPacket> receiveQueue;
		
		public UDPHandler (DatagramSocket udpSocket)
		{
			mysock = udpSocket;
			freeQueue = new LinkedBlockingQueue<DatagramPacket>(QUEUE_SIZE);
			receiveQueue = new LinkedBlockingQueue<DatagramPacket>(QUEUE_SIZE);
			
			for (int i=0;i<QUEUE_SIZE;i++) {
				freeQueue.add(new DatagramPacket(new byte[maxsize], maxsize));
			}
		}
		
		public void run()
		{
			DatagramPacket dp;
			int len;
			
			log.debug("UDPHandler Thread started...");
			while (!closed)
			{
				// A pause set while receive is blocked takes effect only after the next datagram
				// arrives. Paused, the thread polls every 10 ms.
				if (!paused)
				{
					try
					{
						do
						{
							dp = freeQueue.take();
							mysock.receive(dp);
							len = dp.getLength();
							receiveQueue.put(dp);
							
							log.debug("UDPHandler SOCKET CALLBACK SIZE("+len+"), QUEUE("+receiveQueue.size()+")");
							
							// Doubling keeps maxsize above twice the largest packet seen: a
							// 1500-byte packet exceeds 1000, so maxsize becomes 3000. The new
							// value is reported through getMinimumTransferSize.
							if (len > (maxsize>>1)) {
								maxsize = len << 1;
							}
						}
						while (!paused && !closed);
					}
					catch (Exception e)
					{
						// This also ends the thread when disconnect closes the socket under a
						// blocked receive.
						log.debug("UDPHandler Thread exception : "+e.toString());
						closed = true;
					}
				}
				else
				{
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						log.debug("UDPHandler Thread exception : "+e.toString());
						closed = true;
					}
				}
			}
			mysock.close();
			log.debug("UDPHandler Thread done!");
		}
		
		public void close()
		{
			closed = true;
		}
		
		public void pause(boolean isPaused)
		{
			if (isPaused)
				log.debug("UDPHandler Thread PAUSE");
			else
				log.debug("UDPHandler Thread UN-PAUSE");
			
			paused = isPaused;
		}
		
		/**
		 * Blocks until a packet is queued. Each packet taken must come back through releasePacket,
		 * or reception stops once all 30 are out.
		 */
		public DatagramPacket getNextPacket() throws InterruptedException
		{
			return receiveQueue.take();
		}
		
		public void releasePacket(DatagramPacket dp) throws InterruptedException
		{
			freeQueue.put(dp);
		}
		
		
		
	}
	
	public class UDPStream extends Thread implements PushBufferStream
	{
		private DatagramPacket dp;
		private BufferTransferHandler outputHandler;
		private UDPHandler udpHandler;
		private Format udpFormat;
		private long seqNumber = 0;
		private ContentDescriptor cd;
		private volatile boolean closed = false;
		
		UDPStream(UDPHandler inUdpHandler)
		{
			udpHandler = inUdpHandler;
			cd = new ContentDescriptor("RAW");
			udpFormat = new VideoFormat("MP2T/RTP");
		}
		
		public void run()
		{
			log.debug("UDPStream Thread started...");
			while (!closed)
			{
				try
				{
					// The packet is kept in a field so that read, called on this thread from
					// inside transferData, can copy it. It is released as soon as transferData
					// returns.
					dp = udpHandler.getNextPacket();
					if (!closed)
					{
						if (outputHandler != null)
							outputHandler.transferData(this);
					}
					// Released even when closed or without a handler, so the packet goes back into
					// the pool.
					udpHandler.releasePacket(dp);
				}
				catch (InterruptedException e)
				{
					log.debug("UDPStream Thread exception : "+e.toString());
					closed = true;
				}
			}
			log.debug("UDPStream Thread done!");
		}
		
		public void close()
		{
			closed = true;
		}
		
		public Object[] getControls()
		{
			return new Object[0];
		}
		
		public Object getControl(String controlName)
		{
			return null;
		}
		
		public ContentDescriptor getContentDescriptor()
		{
			return cd;
		}
		
		public long getContentLength()
		{
			return LENGTH_UNKNOWN;
		}
		
		public boolean endOfStream()
		{
			return false;
		}
		
		public int getMinimumTransferSize()
		{
			return maxsize;
		}
		
		public Format getFormat()
		{
			return udpFormat;
		}
		
		/**
		 * The buffer's array is reused when it is large enough and replaced otherwise. For
		 * example, a 1316-byte packet with null data gets a new 1316-byte array. Sequence numbers
		 * start at 0 and rise by one per read.
		 */
		public void read(Buffer buffer) throws IOException
		{
			byte[] readData = (byte[]) buffer.getData();
			int readSize = dp.getLength();
			
			log.debug("UDPStream READ SEQ("+seqNumber+") SIZE("+readSize+")");
			
			if (readData == null || readData.length < readSize)
			{
				readData = new byte[readSize];
				buffer.setData(readData);
			}
			
			System.arraycopy(	dp.getData(), 0, readData, 0, readSize);
			buffer.setLength(readSize);
			buffer.setOffset(0);
			buffer.setSequenceNumber(seqNumber++);
		}
		
		public void setTransferHandler(BufferTransferHandler handler)
		{
			outputHandler = handler;
		}
	}
	
}
