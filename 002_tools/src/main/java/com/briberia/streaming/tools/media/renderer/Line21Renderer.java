/*
 * A JMF video renderer for the "line21" format that hands each buffer's byte array to a component
 * implementing the nested Component interface. open, close and reset are passed on only once a
 * component is set. start, stop and setBounds do nothing.
 */
package com.briberia.streaming.tools.media.renderer;

import java.awt.Rectangle;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;
import javax.media.renderer.VideoRenderer;

import org.apache.log4j.Logger;

public class Line21Renderer implements VideoRenderer
{
	private static final Logger log = Logger.getLogger(Line21Renderer.class);
	
	public static final String	PLUGIN_NAME		= "Line21 Renderer";
	
	/**
	 * Returns true as soon as one entry matches, and false for an empty array.
	 */
	public static boolean matches(Format input, Format matches[])
	{
		for (int i = 0; i < matches.length; i++)
			if (input.matches(matches[i]))
				return true;
		
		return false;
	}

	private Format supportedInputFormats[] = {
		new VideoFormat("line21")
	};

	private Format		inFormat;
	private Component	m_Component;
	
	public interface Component {
		public void open();
		public void close();
		public void reset();
		public void vbiData(byte[] data);
	}

	public void setBounds(Rectangle rect) {}

	public boolean setComponent(java.awt.Component comp)
	{
		// An AWT component that does not implement Component fails the cast and returns false, and
		// any earlier component stays in place.
		try { m_Component = (Component)comp; } catch (Exception e) { return false; }
		return true;
	}

	public Rectangle getBounds()
	{
		return null;
	}

	public java.awt.Component getComponent()
	{
		// Returns null when no component is set or the stored one is not an AWT component.
		try { return (java.awt.Component)m_Component; } catch (Exception e) { }
		return null;
	}

	public Object getControl(String controlType)
	{
		// getControls returns an empty array, so this always ends in null, whether or not the
		// class name resolves.
		try {
			Class cls = Class.forName(controlType);
			Object cs[] = getControls();
			for (int i = 0; i < cs.length; i++) {
				if (cls.isInstance(cs[i])) {
					return cs[i];
				}
			}
			return null;
		} catch (Exception e) { // no such controlType or such control
			return null;
		}
	}

	public Object[] getControls()
	{
		return new Object[0];
	}

	public String getName()
	{
		return PLUGIN_NAME;
	}

	public Format[] getSupportedInputFormats()
	{
		return supportedInputFormats;
	}

	/**
	 * Returning null rejects the format. Otherwise the format is stored and returned unchanged.
	 */
	public Format setInputFormat(Format format)
	{
		if (!matches(format, supportedInputFormats))
			return null;
		inFormat = format;
		return format;
	}

	protected Format getInputFormat()
	{
		return inFormat;
	}

	public void open() throws ResourceUnavailableException
	{
		if (m_Component != null) {
			log.info("open");
			m_Component.open();
		}
	}

	public void close()
	{
		if (m_Component != null) {
			log.info("close");
			m_Component.close();
		}
	}

	public void reset()
	{
		if (m_Component != null) {
			m_Component.reset();
		}
	}

	public void start() {}

	public void stop() {}

	/**
	 * The whole backing array is passed as is, and empty arrays are skipped. The result is always
	 * BUFFER_PROCESSED_OK.
	 */
	public int process(Buffer buffer)
	{
		byte[] data = (byte[])buffer.getData();
		if (m_Component != null && data.length > 0) {
			m_Component.vbiData(data);
		}
		return BUFFER_PROCESSED_OK;
	}
}
