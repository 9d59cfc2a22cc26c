package com.briberia.streaming.tools.media.protocol.rgb;

import com.briberia.streaming.tools.media.capture.VisionRGB.Capture;
import com.briberia.streaming.tools.media.capture.VisionRGB.RGBDeviceQuery;
import com.briberia.streaming.tools.media.controls.VisionRGBControl;

import java.awt.Component;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

import org.apache.log4j.Logger;

/**
 * JMF capture DataSource of the rgb://N locator that RGBDeviceQuery registers: it opens VisionRGB
 * input N, sets the format chosen through its FormatControl on the card and pushes the card's
 * frames. The frames come paced by the card. Its controls are the FormatControl and a
 * VisionRGBControl over the same input.
 */
public class DataSource extends PushBufferDataSource implements CaptureDevice
{
	private static final Logger	log	= Logger.getLogger(DataSource.class);

	protected Capture			m_Capture;
	protected VisionRGBControl	m_VideoControl;
	protected RGBFormatControl	m_FormatControl	= new RGBFormatControl();
	protected RGBStream			m_Stream		= new RGBStream();
	/** The chosen format: one of the device's formats, with the requested frame rate. */
	protected VideoFormat		m_Format;
	/** The device format m_Format was taken from; it keeps the palette. */
	protected VideoFormat		m_DeviceFormat;
	protected boolean			m_Connected;

	protected int getIndex()
	{
		return Integer.parseInt(getLocator().getRemainder().replace("/", "").trim());
	}

	public CaptureDeviceInfo getCaptureDeviceInfo()
	{
		return CaptureDeviceManager.getDevice(RGBDeviceQuery.deviceName(getIndex()));
	}

	public FormatControl[] getFormatControls()
	{
		return new FormatControl[] { m_FormatControl };
	}

	/**
	 * A repeated connect returns at once, keeping the open card and the chosen format.
	 */
	public synchronized void connect() throws IOException
	{
		if (m_Connected)
			return;
		m_Capture = Capture.getCaptureDevice(getIndex());
		if (m_Capture == null)
			throw new IOException("Cannot open VisionRGB input " + getLocator());
		// A format chosen through setFormat before connect is kept and applied below. If no 32-bit
		// RGB format exists, m_Format stays null, applyFormat returns false and the reader thread
		// exits on its first pass.
		if (m_Format == null)
		{
			// Until a format is chosen, the first 32-bit RGB one.
			Format[] formats = m_FormatControl.getSupportedFormats();
			for (int i = 0; i < formats.length && m_Format == null; i++)
				if (formats[i] instanceof RGBFormat && ((RGBFormat) formats[i]).getBitsPerPixel() == 32)
					m_Format = m_DeviceFormat = (VideoFormat) formats[i];
		}
		// Must be set before applyFormat, which does nothing while not connected.
		m_Connected = true;
		applyFormat();
		m_VideoControl = new VisionRGBControl(m_Capture);
	}

	public void disconnect()
	{
		// Stopped outside the lock: the reader thread takes this monitor on every pass, so joining
		// it while holding the monitor would stall until the 2 s join timeout.
		m_Stream.stop();
		synchronized (this)
		{
			if (!m_Connected)
				return;
			// Nulling m_Capture makes a reader thread that is still running leave its loop on its
			// next locked check.
			m_Capture.close();
			m_Capture = null;
			m_VideoControl = null;
			m_Connected = false;
		}
	}

	public void start() throws IOException
	{
		if (!m_Connected)
			throw new IOException("Not connected");
		m_Stream.start();
	}

	public void stop() throws IOException
	{
		m_Stream.stop();
	}

	public String getContentType()
	{
		return ContentDescriptor.RAW;
	}

	public Time getDuration()
	{
		return DURATION_UNKNOWN;
	}

	public PushBufferStream[] getStreams()
	{
		return new PushBufferStream[] { m_Stream };
	}

	public Object[] getControls()
	{
		// The VisionRGBControl exists only between connect and disconnect.
		if (m_VideoControl == null)
			return new Object[] { m_FormatControl };
		return new Object[] { m_FormatControl, m_VideoControl };
	}

	public Object getControl(String type)
	{
		try
		{
			// Returns the first control that is an instance of the named class; an unknown class
			// name gives null.
			Class cls = Class.forName(type);
			Object[] controls = getControls();
			for (int i = 0; i < controls.length; i++)
				if (cls.isInstance(controls[i]))
					return controls[i];
		}
		catch (ClassNotFoundException e)
		{
		}
		return null;
	}

	/**
	 * Sets the chosen format on the card: palette, depth, size and frame rate.
	 */
	protected synchronized boolean applyFormat()
	{
		if (!m_Connected || m_Format == null)
			return false;
		// A frame rate of zero or below, such as NOT_SPECIFIED (-1), is sent to the card as 30
		// fps. The card reports success as 1.
		int palette = m_Capture.formatToPalette(m_DeviceFormat);
		float fps = m_Format.getFrameRate();
		int ret = m_Capture.setFormat(m_Capture.paletteToDepth(palette), palette, m_Format.getSize().width, m_Format.getSize().height, fps > 0 ? fps : 30f);
		log.info("applyFormat - " + m_Format + " palette=" + palette + " ret=" + ret);
		return ret == 1;
	}

	class RGBFormatControl implements FormatControl
	{
		public Format getFormat()
		{
			return m_Format;
		}

		public Format[] getSupportedFormats()
		{
			// Formats come from the capture device registry entry for this input; an unregistered
			// input gives an empty array, so setFormat then matches nothing.
			CaptureDeviceInfo info = getCaptureDeviceInfo();
			return (info != null) ? info.getFormats() : new Format[0];
		}

		/**
		 * Takes the first device format that the request matches, with the request's frame rate.
		 * Returns null, and keeps the current format, when none matches.
		 */
		public Format setFormat(Format format)
		{
			Format[] formats = getSupportedFormats();
			for (int i = 0; i < formats.length; i++)
			{
				if (formats[i].matches(format))
				{
					synchronized (DataSource.this)
					{
						VideoFormat oldDeviceFormat = m_DeviceFormat;
						VideoFormat oldFormat = m_Format;
						m_DeviceFormat = (VideoFormat) formats[i];
						// The intersection fills the device format's unspecified fields from the
						// request, which is how a requested frame rate is carried into m_Format.
						m_Format = (VideoFormat) formats[i].intersects(format);
						// Rollback happens only when connected. Before connect, applyFormat
						// returns false but the new format is kept and applied by connect.
						if (!applyFormat() && m_Connected)
						{
							m_DeviceFormat = oldDeviceFormat;
							m_Format = oldFormat;
							return null;
						}
					}
					return m_Format;
				}
			}
			return null;
		}

		public boolean isEnabled()
		{
			return true;
		}

		public void setEnabled(boolean enabled)
		{
		}

		public Component getControlComponent()
		{
			return null;
		}
	}

	class RGBStream implements PushBufferStream, Runnable
	{
		BufferTransferHandler	m_Handler;
		Thread					m_Thread;
		int[]					m_Pixels	= new int[0];
		/** The last frame read, its format and length in bytes; guarded by this stream. */
		Object					m_Frame;
		Format					m_FrameFormat;
		int						m_FrameLength;
		long					m_SeqNo;
		long					m_StartTime;

		synchronized void start()
		{
			// Starting twice is a no-op; m_StartTime is the zero for buffer timestamps.
			if (m_Thread != null)
				return;
			m_StartTime = System.nanoTime();
			m_Thread = new Thread(this, "VisionRGB " + getLocator());
			// Daemon, so the reader does not keep the JVM alive.
			m_Thread.setDaemon(true);
			m_Thread.start();
		}

		/**
		 * Clearing m_Thread ends the run loop, whose condition compares it to the running thread.
		 */
		void stop()
		{
			Thread t;
			synchronized (this)
			{
				t = m_Thread;
				m_Thread = null;
			}
			// The join is skipped when stop runs on the reader thread itself, for example from a
			// transfer handler callback, since a thread cannot wait for itself.
			if (t != null && t != Thread.currentThread())
			{
				try
				{
					t.join(2000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		public void run()
		{
			while (m_Thread == Thread.currentThread())
			{
				VideoFormat format;
				int len;
				synchronized (DataSource.this)
				{
					format = m_Format;
					// Checked again under the lock, because disconnect or stop may have run since
					// the loop test.
					if (m_Capture == null || format == null || m_Thread != Thread.currentThread())
						break;
					// The pixel array only grows, sized to one int per pixel. Example: 640x480
					// gives 307200 ints, so readNextFrame may write up to 1228800 bytes.
					int size = format.getSize().width * format.getSize().height;
					if (m_Pixels.length < size)
						m_Pixels = new int[size];
					len = m_Capture.readNextFrame(m_Pixels, 0, m_Pixels.length * 4);
				}
				if (len <= 0)
				{
					log.error("run - read failed for " + format);
					break;
				}
				synchronized (this)
				{
					// An int-array format gets len/4 ints; any other format gets the ints laid out
					// in native byte order, cut to len bytes.
					if (format.getDataType() == Format.intArray)
					{
						int[] frame = new int[len / 4];
						System.arraycopy(m_Pixels, 0, frame, 0, frame.length);
						m_Frame = frame;
					}
					else
					{
						ByteBuffer bb = ByteBuffer.allocate(m_Pixels.length * 4).order(ByteOrder.nativeOrder());
						bb.asIntBuffer().put(m_Pixels);
						byte[] frame = new byte[len];
						System.arraycopy(bb.array(), 0, frame, 0, len);
						m_Frame = frame;
					}
					m_FrameFormat = format;
					// The length counts elements of the frame's array type: ints or bytes.
					m_FrameLength = (format.getDataType() == Format.intArray) ? len / 4 : len;
				}
				// Read into a local, since setTransferHandler may replace it concurrently.
				BufferTransferHandler handler = m_Handler;
				if (handler != null)
					handler.transferData(this);
			}
		}

		/**
		 * Each frame is delivered once: it is cleared after being handed over, and a read with no
		 * new frame marks the buffer as discard. Timestamps are nanoseconds since start.
		 */
		public synchronized void read(Buffer buffer) throws IOException
		{
			if (m_Frame == null)
			{
				buffer.setDiscard(true);
				return;
			}
			buffer.setData(m_Frame);
			buffer.setFormat(m_FrameFormat);
			buffer.setOffset(0);
			buffer.setLength(m_FrameLength);
			buffer.setSequenceNumber(m_SeqNo++);
			buffer.setTimeStamp(System.nanoTime() - m_StartTime);
			buffer.setFlags(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_NO_SYNC | Buffer.FLAG_LIVE_DATA);
			m_Frame = null;
		}

		public Format getFormat()
		{
			return m_Format;
		}

		public void setTransferHandler(BufferTransferHandler handler)
		{
			m_Handler = handler;
		}

		public boolean willReadBlock()
		{
			return m_Frame == null;
		}

		public ContentDescriptor getContentDescriptor()
		{
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		public long getContentLength()
		{
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream()
		{
			return false;
		}

		public Object[] getControls()
		{
			return new Object[0];
		}

		public Object getControl(String type)
		{
			return null;
		}
	}
}
