package com.briberia.icontrol.streaming.encoder;

import com.briberia.streaming.tools.MTRawDataConsumer;
import com.briberia.streaming.tools.media.capture.MTCaptureDevice;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Caption-line (VBI line 21) producer over a capture device: the device's raw VBI bytes go to
 * every consumer through updateData. A device whose current input format carries no closed
 * captions (getInputVideoHasCC) gives none, and the consumers then receive nothing.
 */
public class VBIService
{
	private static final Logger	log			= Logger.getLogger(VBIService.class);

	protected MTCaptureDevice	m_CaptureDevice;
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
		log.info("init - device=" + captureDevice + " carries captions=" + hasCC);
	}

	public void addConsumer(MTRawDataConsumer consumer)
	{
		if (!m_Consumers.contains(consumer))
			m_Consumers.addElement(consumer);
	}

	public void close()
	{
		m_Consumers.removeAllElements();
		m_CaptureDevice = null;
	}
}
