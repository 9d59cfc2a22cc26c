/*
 * Builds a grid of eight rows, each holding a setting name, a horizontal slider and a value label,
 * and links the sliders to a VideoControl. setVideoControl must be called first: it sets each
 * slider's range and position from the control. Until then, slider moves are ignored. After that,
 * each slider move writes its value to the control through set(i, …), then reads the control's
 * current value back into that row's label. The row index i is the only link between NAMES, the
 * sliders and the switch cases in get and set.
 */
package com.briberia.streaming.tools.media.gui;

import com.briberia.streaming.tools.media.capture.MTCaptureDevice;
import com.briberia.streaming.tools.media.controls.VideoControl;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * AWT panel of a VisionRGBControl: one slider a capture setting, its range read from the control
 * (FLAG_MINIMUM to FLAG_MAXIMUM) and its position from the current value. Moving a slider sets
 * the value on the control.
 */
public class VisionRGBControlPanel extends Panel implements AdjustmentListener
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * The order of these names must match the case numbers in get and set. Index 7 falls to the
	 * default branch, which reads and writes the frame rate.
	 */
	private static final String[]	NAMES	= { "Brightness", "Contrast", "Black Level", "Phase", "Horizontal Scale", "Horizontal Offset", "Vertical Offset", "Sample Rate" };

	/**
	 * Null until setVideoControl is called; adjustmentValueChanged checks for this and does
	 * nothing while it is null.
	 */
	VideoControl	m_VideoControl;
	Scrollbar[]		m_Bars	= new Scrollbar[NAMES.length];
	Label[]			m_Values	= new Label[NAMES.length];

	public VisionRGBControlPanel()
	{
		super(new GridLayout(NAMES.length, 1));
		setName("Video");
		for (int i = 0; i < NAMES.length; i++)
		{
			Panel row = new Panel(new BorderLayout());
			row.add(new Label(NAMES[i]), BorderLayout.WEST);
			row.add(m_Bars[i] = new Scrollbar(Scrollbar.HORIZONTAL), BorderLayout.CENTER);
			row.add(m_Values[i] = new Label("", Label.RIGHT), BorderLayout.EAST);
			m_Bars[i].addAdjustmentListener(this);
			add(row);
		}
	}

	public void setVideoControl(VideoControl videoControl)
	{
		m_VideoControl = videoControl;
		for (int i = 0; i < NAMES.length; i++)
		{
			// Example: a control reporting min 0, max 255 and current 128 gives setValues(128, 1,
			// 0, 256), so the thumb can reach 255.
			int min = (int) get(i, MTCaptureDevice.FLAG_MINIMUM);
			int max = (int) get(i, MTCaptureDevice.FLAG_MAXIMUM);
			int cur = (int) get(i, MTCaptureDevice.FLAG_CURRENT);
			// A Scrollbar's maximum is exclusive of its visible amount of 1.
			m_Bars[i].setValues(cur, 1, min, max + 1);
			m_Values[i].setText(String.valueOf(cur));
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		for (int i = 0; i < NAMES.length; i++)
		{
			if (e.getAdjustable() == m_Bars[i] && m_VideoControl != null)
			{
				set(i, e.getValue());
				// The label shows what the control reports after the write, not the slider
				// position, so it shows the value the control actually holds.
				m_Values[i].setText(String.valueOf(get(i, MTCaptureDevice.FLAG_CURRENT)));
			}
		}
	}

	/**
	 * Maps a row index to a getter; flag selects the minimum, maximum or current value.
	 */
	private long get(int i, long flag)
	{
		switch (i)
		{
		case 0: return m_VideoControl.getBrightness(flag);
		case 1: return m_VideoControl.getContrast(flag);
		case 2: return m_VideoControl.getBlackLevel(flag);
		case 3: return m_VideoControl.getPhase(flag);
		case 4: return m_VideoControl.getHorScale(flag);
		case 5: return m_VideoControl.getHorOffset(flag);
		case 6: return m_VideoControl.getVerOffset(flag);
		default: return m_VideoControl.getFrameRate(flag);
		}
	}

	/**
	 * Maps a row index to a setter; the returned success flag is not used by the panel.
	 */
	private boolean set(int i, long value)
	{
		switch (i)
		{
		case 0: return m_VideoControl.setBrightness(value);
		case 1: return m_VideoControl.setContrast(value);
		case 2: return m_VideoControl.setBlackLevel(value);
		case 3: return m_VideoControl.setPhase(value);
		case 4: return m_VideoControl.setHorScale(value);
		case 5: return m_VideoControl.setHorOffset(value);
		case 6: return m_VideoControl.setVerOffset(value);
		default: return m_VideoControl.setFrameRate(value);
		}
	}
}
