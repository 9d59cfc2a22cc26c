/*
 * Generates a moving YUV 4:2:0 test pattern as a JMF capture DataSource. Calling start after
 * connect launches a daemon thread that loops over the same steps: it renders a frame from the
 * current format, crop and levels, hands the frame to the transfer handler and feeds one caption
 * byte pair to the Line21 consumers. It then sleeps to keep the rate, given in hundredths of a
 * frame a second. read hands out the latest frame once, and stop clears the thread field so the
 * loop ends. The VideoControl and FormatControl write the shared fields that each new frame reads.
 */
package com.briberia.stubs.camera.media.protocol.v4l;

import com.briberia.streaming.tools.MTPushBufferInactivityException;
import com.briberia.streaming.tools.MTRawDataConsumer;
import com.briberia.streaming.tools.MTRawDataProducer;
import com.briberia.streaming.tools.media.capture.MTCaptureDevice;
import com.briberia.streaming.tools.media.controls.VideoControlBase;
import com.briberia.stubs.camera.CameraAuto;
import com.briberia.stubs.gateway.Gateway;

import java.awt.Component;
import java.io.IOException;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.YUVFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

/**
 * Stands in for a V4L camera (v4l://0, registered by CameraAuto): a JMF capture DataSource whose
 * 640x480 sensor shows a moving test pattern (scrolling grey ramp and a sweeping bright bar),
 * cropped, scaled to the chosen YUV 4:2:0 format and pushed at the frame rate. Brightness,
 * contrast, black level, crop and frame rate (in hundredths of a frame a second) are set through
 * its VideoControl. Its input carries closed captions: line 21 of each frame holds one field-1
 * byte pair, which consumers of its MTRawDataProducer control receive.
 */
public class DataSource extends PushBufferDataSource implements CaptureDevice
{
	static final int		SENSOR_W	= 640;
	static final int		SENSOR_H	= 480;

	YUVFormat				m_Format	= CameraAuto.yuv(CameraAuto.SIZES[0], 30f);
	boolean					m_Connected;
	Thread					m_Thread;
	BufferTransferHandler	m_Handler;
	long					m_Frame;
	long					m_Start;
	long					m_Brightness	= 128, m_Contrast = 128, m_BlackLevel = 0, m_Rate = 3000;
	int[]					m_Crop		= { 0, 0, SENSOR_W, SENSOR_H };
	Control					m_Control	= new Control();
	Stream					m_Stream	= new Stream();
	Line21					m_Line21	= new Line21();

	FormatControl			m_FormatControl	= new FormatControl() {
		public Format getFormat()
		{
			return m_Format;
		}

		public Format[] getSupportedFormats()
		{
			return getCaptureDeviceInfo().getFormats();
		}

		public Format setFormat(Format format)
		{
			Format[] formats = getSupportedFormats();
			for (int i = 0; i < formats.length; i++)
			{
				if (formats[i].matches(format))
				{
					YUVFormat f = (YUVFormat) formats[i].intersects(format);
					if (f.getFrameRate() > 0)
						m_Rate = (long) (f.getFrameRate() * 100);
					return m_Format = f;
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
	};

	public CaptureDeviceInfo getCaptureDeviceInfo()
	{
		return CaptureDeviceManager.getDevice(CameraAuto.NAME);
	}

	public FormatControl[] getFormatControls()
	{
		return new FormatControl[] { m_FormatControl };
	}

	public void connect() throws IOException
	{
		if (!"//0".equals(getLocator().getRemainder()))
			throw new IOException("No camera at " + getLocator());
		m_Connected = true;
	}

	public void disconnect()
	{
		try
		{
			stop();
		}
		catch (IOException e)
		{
		}
		m_Connected = false;
	}

	public synchronized void start() throws IOException
	{
		if (!m_Connected)
			throw new IOException("Not connected");
		if (m_Thread != null)
			return;
		m_Start = System.nanoTime();
		m_Thread = new Thread(m_Stream, "Camera " + getLocator());
		m_Thread.setDaemon(true);
		m_Thread.start();
	}

	public void stop() throws IOException
	{
		Thread t;
		synchronized (this)
		{
			t = m_Thread;
			m_Thread = null;
		}
		if (t != null)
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
		return new Object[] { m_FormatControl, m_Control, m_Line21 };
	}

	public Object getControl(String type)
	{
		Object[] controls = getControls();
		for (int i = 0; i < controls.length; i++)
		{
			try
			{
				if (Class.forName(type).isInstance(controls[i]))
					return controls[i];
			}
			catch (ClassNotFoundException e)
			{
			}
		}
		return null;
	}

	/** The sensor's luma at (x, y) in frame f, after the levels. */
	int luma(int x, int y, long f)
	{
		int v = (y / 4 == (int) (f * 2 % (SENSOR_H / 4))) ? 235 : 16 + (int) ((x + f * 4) % SENSOR_W) * 219 / SENSOR_W;
		v = (int) ((v - 128) * m_Contrast / 128 + 128 + (m_Brightness - 128) + m_BlackLevel);
		return v < 16 ? 16 : (v > 235 ? 235 : v);
	}

	byte[] frame(YUVFormat f, long n)
	{
		int w = f.getSize().width, h = f.getSize().height;
		byte[] data = new byte[w * h * 3 / 2];
		int[] c = m_Crop;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				data[y * w + x] = (byte) luma(c[0] + x * (c[2] - c[0]) / w, c[1] + y * (c[3] - c[1]) / h, n);
		// Chroma: a hue that turns with the frames.
		double a = n * 0.05;
		for (int i = 0; i < w * h / 4; i++)
		{
			data[w * h + i] = (byte) (128 + 60 * Math.cos(a));
			data[w * h * 5 / 4 + i] = (byte) (128 + 60 * Math.sin(a));
		}
		return data;
	}

	class Stream implements PushBufferStream, Runnable
	{
		byte[]		m_Data;
		YUVFormat	m_DataFormat;

		public void run()
		{
			long next = System.nanoTime();
			while (m_Thread == Thread.currentThread())
			{
				YUVFormat f = m_Format;
				byte[] data = frame(f, m_Frame++);
				synchronized (this)
				{
					m_Data = data;
					m_DataFormat = f;
				}
				if (m_Handler != null)
					m_Handler.transferData(this);
				m_Line21.frame(m_Frame);
				next += 100000000000L / m_Rate;
				long wait = next - System.nanoTime();
				if (wait < -1000000000L)
					next = System.nanoTime();
				else if (wait > 0)
				{
					try
					{
						Thread.sleep(wait / 1000000, (int) (wait % 1000000));
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}

		public synchronized void read(Buffer buffer)
		{
			if (m_Data == null)
			{
				buffer.setDiscard(true);
				return;
			}
			buffer.setData(m_Data);
			buffer.setFormat(m_DataFormat);
			buffer.setOffset(0);
			buffer.setLength(m_Data.length);
			buffer.setTimeStamp(System.nanoTime() - m_Start);
			buffer.setFlags(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_NO_SYNC | Buffer.FLAG_LIVE_DATA);
			m_Data = null;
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
			return m_Data == null;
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

	/**
	 * The input's line 21: one byte pair a frame of the line-21 stand-ins' encoder, a CC1 pop-on
	 * caption (then the XDS program name and rating) every 90 frames, null pairs between.
	 */
	class Line21 implements MTRawDataProducer, javax.media.Control
	{
		Vector	m_Consumers	= new Vector();
		byte[]	m_Pairs		= Gateway.line21(new String[] { "Hello from the camera" }, true, 90);

		void frame(long n)
		{
			int i = (int) (n % (m_Pairs.length / 2)) * 2;
			byte[] pair = { m_Pairs[i], m_Pairs[i + 1] };
			Object[] consumers = m_Consumers.toArray();
			for (int c = 0; c < consumers.length; c++)
			{
				try
				{
					((MTRawDataConsumer) consumers[c]).updateData(pair, 0, pair.length);
				}
				catch (MTPushBufferInactivityException e)
				{
				}
			}
		}

		public void addConsumer(MTRawDataConsumer c)
		{
			if (!m_Consumers.contains(c))
				m_Consumers.addElement(c);
		}

		public boolean isConsumer(MTRawDataConsumer c)
		{
			return m_Consumers.contains(c);
		}

		public void removeConsumer(MTRawDataConsumer c)
		{
			m_Consumers.removeElement(c);
		}

		public Component getControlComponent()
		{
			return null;
		}
	}

	/** The camera's VideoControl: levels 0..255, frame rate 100..6000, crop on the sensor. */
	class Control extends VideoControlBase
	{
		Control()
		{
			m_InputWidth = m_CropWidth = SENSOR_W;
			m_InputHeight = m_CropHeight = SENSOR_H;
		}

		long level(long flag, long current, long def)
		{
			return flag == MTCaptureDevice.FLAG_MINIMUM ? 0 : flag == MTCaptureDevice.FLAG_MAXIMUM ? 255 : flag == MTCaptureDevice.FLAG_DEFAULT ? def : current;
		}

		public boolean setBrightness(long v)
		{
			return v >= 0 && v <= 255 && (m_Brightness = v) == v;
		}

		public long getBrightness(long flag)
		{
			return level(flag, m_Brightness, 128);
		}

		public boolean setContrast(long v)
		{
			return v >= 0 && v <= 255 && (m_Contrast = v) == v;
		}

		public long getContrast(long flag)
		{
			return level(flag, m_Contrast, 128);
		}

		public boolean setBlackLevel(long v)
		{
			return v >= 0 && v <= 255 && (m_BlackLevel = v) == v;
		}

		public long getBlackLevel(long flag)
		{
			return level(flag, m_BlackLevel, 0);
		}

		public boolean setFrameRate(long v)
		{
			return v >= 100 && v <= 6000 && (m_Rate = v) == v;
		}

		public long getFrameRate(long flag)
		{
			return flag == MTCaptureDevice.FLAG_MINIMUM ? 100 : flag == MTCaptureDevice.FLAG_MAXIMUM ? 6000 : flag == MTCaptureDevice.FLAG_DEFAULT ? 3000 : m_Rate;
		}

		public boolean crop(boolean isCropping)
		{
			super.crop(isCropping);
			m_Crop = isCropping ? new int[] { m_X, m_Y, m_X + m_CropWidth, m_Y + m_CropHeight } : new int[] { 0, 0, SENSOR_W, SENSOR_H };
			return true;
		}

		// A camera has no phase, scaling or offsets.
		public boolean setPhase(long v)
		{
			return false;
		}

		public long getPhase(long flag)
		{
			return 0;
		}

		public boolean setHorScale(long v)
		{
			return false;
		}

		public long getHorScale(long flag)
		{
			return 0;
		}

		public boolean setHorOffset(long v)
		{
			return false;
		}

		public long getHorOffset(long flag)
		{
			return 0;
		}

		public boolean setVerOffset(long v)
		{
			return false;
		}

		public long getVerOffset(long flag)
		{
			return 0;
		}

		public int getScaledWidth()
		{
			return m_Format.getSize().width;
		}

		public int getScaledHeight()
		{
			return m_Format.getSize().height;
		}
	}
}
