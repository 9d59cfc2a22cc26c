package com.briberia.icontrol.streaming.encoder;

import com.briberia.streaming.tools.MTPushBufferInactivityException;
import com.briberia.streaming.tools.MTRawDataConsumer;
import com.briberia.streaming.tools.MTRawDataProducer;
import com.briberia.streaming.tools.media.capture.MTCaptureDevice;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Caption-line (VBI line 21) producer over a capture device: while open, the line-21 byte pairs
 * of the device's input go to every consumer through updateData. The device's video DataSource
 * hands them out through its MTRawDataProducer control. A device whose current input format
 * carries no closed captions (getInputVideoHasCC) gives none, and the consumers then receive
 * nothing.
 */
public class VBIService implements MTRawDataConsumer
{
	private static final Logger	log			= Logger.getLogger(VBIService.class);

	protected MTCaptureDevice	m_CaptureDevice;
	protected MTRawDataProducer	m_Line21;
	protected Vector			m_Consumers	= new Vector();

	public void init(MTCaptureDevice captureDevice)
	{
		m_CaptureDevice = captureDevice;
		boolean hasCC = false;
		if (captureDevice != null)
		{
			boolean[] cc = captureDevice.getInputVideoHasCC();
			int format = captureDevice.getInputVideoFormat();
			hasCC = (cc != null && format >= 0 && format < cc.length && cc[format]);
		}
		if (hasCC && captureDevice.getVideoDataSource() != null)
			m_Line21 = (MTRawDataProducer) captureDevice.getVideoDataSource().getControl(MTRawDataProducer.class.getName());
		if (m_Line21 != null)
			m_Line21.addConsumer(this);
		log.info("init - device=" + captureDevice + " carries captions=" + hasCC);
	}

	public void addConsumer(MTRawDataConsumer consumer)
	{
		if (!m_Consumers.contains(consumer))
			m_Consumers.addElement(consumer);
	}

	public void updateData(byte[] data, int offset, int len) throws MTPushBufferInactivityException
	{
		Object[] consumers = m_Consumers.toArray();
		for (int i = 0; i < consumers.length; i++)
			((MTRawDataConsumer) consumers[i]).updateData(data, offset, len);
	}

	public void close()
	{
		if (m_Line21 != null)
			m_Line21.removeConsumer(this);
		m_Line21 = null;
		m_Consumers.removeAllElements();
		m_CaptureDevice = null;
	}
}
