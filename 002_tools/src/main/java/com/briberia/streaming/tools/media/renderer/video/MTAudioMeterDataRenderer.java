/*
 * Shows level records as a meter on a lazily created Swing component. process checks a record's
 * header byte and reads its last entry through AlmCalculator. It stores levels, phase and flags,
 * counts overloads on rising edges and asks for a repaint. The component's paintMeter copies that
 * data under the renderer's monitor, then draws outside the lock using the current AudioScale and
 * settings. ControlAdaptor changes the settings and thresholds and clears the counters. Repaints
 * happen only once getComponent has created the component.
 */
package com.briberia.streaming.tools.media.renderer.video;

import com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl;
import com.briberia.streaming.tools.media.controls.MTOverloadCounterControl;
import com.briberia.streaming.tools.media.util.AlmCalculator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;
import javax.media.renderer.VideoRenderer;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Renders "mtralm" records (layout in AlmCalculator) as an audio level meter: one vertical bar per
 * channel coloured by the zones of an AudioScale, with optional ticks, labels, phase meter and
 * overload counters. Records come from the RTP depacketizer (RALM) or from MTAudioMeterEffect.
 */
public class MTAudioMeterDataRenderer implements VideoRenderer {

	private static final Logger log = Logger.getLogger(MTAudioMeterDataRenderer.class);

	private static final String PLUGIN_NAME = "Audio Meter Data Renderer";

	private Format[] supportedInputFormats = new Format[] { new VideoFormat("mtralm") };

	private Format inFormat;

	private MeterComponent m_Component;

	private Rectangle m_Bounds;

	private ControlAdaptor m_Control = new ControlAdaptor();

	/**** DATA, written by process ****/
	private int[] m_Levels = new int[2];

	/**
	 * 512 draws the phase marker at the centre of the 0..1023 strip, in green.
	 */
	private int m_Phase = 512;

	/**
	 * Until the first record arrives, one bar is drawn.
	 */
	private int m_Flags = AlmCalculator.FLAG_MONO;

	/**
	 * Scratch entry filled by readEntry: levels at [0] and [1], phase at [2], flags at [3], as
	 * process reads them.
	 */
	private int[] m_Entry = new int[4];

	/**** OVERLOAD COUNTERS ****/
	private int[] m_Counters = new int[2];

	/**
	 * Thresholds are in scale units. The default of 99 counts a level overload only at the very
	 * top of the scale.
	 */
	private int[] m_Thresholds = new int[] { AudioScale.MAX_SCALE_UNIT, AudioScale.MAX_SCALE_UNIT };

	/**
	 * The previous overload state per channel, so that a sustained overload counts once.
	 */
	private boolean[] m_Overloaded = new boolean[2];

	/**** SETTINGS ****/
	private boolean m_EnableOverloadCounter = true;

	private boolean m_EnablePhaseMeter = true;

	private boolean m_EnableTicks = true;

	private boolean m_EnableLabels = true;

	private int m_MeterSize = 1;

	/**
	 * 1 aligns the meter to the left; any other value centres it.
	 */
	private int m_Alignment = 0;

	private AudioScale m_AudioScale = (AudioScale) AudioScale.createDefaultScales().get(0);

	public MTAudioMeterDataRenderer() {
	}

	public String getName() {
		return PLUGIN_NAME;
	}

	public Format[] getSupportedInputFormats() {
		return supportedInputFormats;
	}

	public Format setInputFormat(Format format) {
		if (format == null || !format.matches(supportedInputFormats[0])) {
			return null;
		}
		inFormat = format;
		return format;
	}

	public void open() throws ResourceUnavailableException {
	}

	public void close() {
	}

	/**
	 * Clears levels, phase and overload state but not the counters; those are cleared by
	 * ControlAdaptor.reset.
	 */
	public void reset() {
		synchronized (this) {
			m_Levels[0] = m_Levels[1] = 0;
			m_Phase = 512;
			m_Overloaded[0] = m_Overloaded[1] = false;
		}
		repaint();
	}

	public void start() {
	}

	public void stop() {
	}

	/**
	 * Reads the last entry of a record ("4 + 5 * n" bytes, count in byte 0 or 0 for one entry).
	 * The data is copied: the caller may reuse the buffer.
	 */
	public int process(Buffer buffer) {
		if (buffer.isEOM() || buffer.isDiscard()) {
			return BUFFER_PROCESSED_OK;
		}
		Object obj = buffer.getData();
		int len = buffer.getLength();
		int off = buffer.getOffset();
		if (!(obj instanceof byte[]) || len < AlmCalculator.HEADER_SIZE + AlmCalculator.ENTRY_SIZE) {
			log.debug("process - record too short: " + len);
			return BUFFER_PROCESSED_FAILED;
		}
		byte[] data = (byte[]) obj;
		// The low 6 bits of byte 0 hold the entry count, with 0 read as 1; the top 2 bits hold the
		// version. Example: 0x43 is version 1 with 3 entries, needs HEADER_SIZE + 3 * ENTRY_SIZE
		// bytes and is read at entry 2.
		int count = Math.max(1, data[off] & 0x3f);
		if (((data[off] >> 6) & 3) != AlmCalculator.VERSION
				|| len < AlmCalculator.HEADER_SIZE + AlmCalculator.ENTRY_SIZE * count) {
			log.debug("process - bad record, version " + ((data[off] >> 6) & 3) + ", length " + len);
			return BUFFER_PROCESSED_FAILED;
		}
		synchronized (this) {
			AlmCalculator.readEntry(data, off + AlmCalculator.HEADER_SIZE + AlmCalculator.ENTRY_SIZE * (count - 1), m_Entry);
			m_Levels[0] = m_Entry[0];
			m_Levels[1] = m_Entry[1];
			m_Phase = m_Entry[2];
			m_Flags = m_Entry[3];
			// Both channels are checked even for mono. Example: an over state of false, true,
			// true, false, true over five records adds 2 to the counter.
			for (int c = 0; c < 2; c++) {
				int overloadFlag = c == 0 ? AlmCalculator.FLAG_OVERLOAD_LEFT : AlmCalculator.FLAG_OVERLOAD_RIGHT;
				boolean over = (m_Flags & overloadFlag) != 0
						|| m_AudioScale.toScaleUnit(AlmCalculator.toDBFS(m_Levels[c])) >= m_Thresholds[c];
				if (over && !m_Overloaded[c]) {
					m_Counters[c]++;
				}
				m_Overloaded[c] = over;
			}
		}
		// Called outside the lock; Swing paints later and takes its own snapshot.
		repaint();
		return BUFFER_PROCESSED_OK;
	}

	private void repaint() {
		if (m_Component != null) {
			m_Component.repaint();
		}
	}

	public Object getControl(String controlType) {
		try {
			Class cls = Class.forName(controlType);
			Object[] cs = getControls();
			for (int i = 0; i < cs.length; i++) {
				if (cls.isInstance(cs[i])) {
					return cs[i];
				}
			}
		} catch (Exception e) {
			// no such control type
		}
		return null;
	}

	public Object[] getControls() {
		return new Object[] { m_Control };
	}

	/**
	 * Created on first call; process repaints only after this.
	 */
	public Component getComponent() {
		if (m_Component == null) {
			m_Component = new MeterComponent();
		}
		return m_Component;
	}

	/**
	 * An outside component is refused; the meter draws only on its own.
	 */
	public boolean setComponent(Component comp) {
		return false;
	}

	/**
	 * Stored only; painting uses the component's own width and height.
	 */
	public void setBounds(Rectangle rect) {
		m_Bounds = rect;
	}

	public Rectangle getBounds() {
		return m_Bounds;
	}

	/**
	 * Draws the meter: labels and ticks on the left of the bars, overload counters above them and
	 * the phase meter (correlation -1..+1) below them.
	 */
	private void paintMeter(Graphics g, int w, int h) {
		int[] levels = new int[2];
		int[] counters = new int[2];
		int phase, flags;
		// Copied under the monitor so that one paint never mixes two records.
		synchronized (this) {
			System.arraycopy(m_Levels, 0, levels, 0, 2);
			System.arraycopy(m_Counters, 0, counters, 0, 2);
			phase = m_Phase;
			flags = m_Flags;
		}
		// Read once, so a concurrent setAudioScale cannot change the scale partway through a
		// paint.
		AudioScale scale = m_AudioScale;
		int[] zones = scale.getZoneLevelsInScaleUnit();
		Color[] colors = scale.getZoneColors();

		g.setColor(Color.BLACK);
		g.fillRect(0, 0, w, h);
		g.setFont(new Font("Dialog", Font.PLAIN, 9));
		FontMetrics fm = g.getFontMetrics();

		int channels = (flags & AlmCalculator.FLAG_MONO) != 0 ? 1 : 2;
		int barW = 6 * m_MeterSize;
		int gap = 2 + m_MeterSize;
		int labelsW = 0;
		if (m_EnableLabels) {
			for (int i = 0; i < scale.getMarkCount(); i++) {
				labelsW = Math.max(labelsW, fm.stringWidth(scale.getMarkLabel(i)) + 2);
			}
		}
		int ticksW = m_EnableTicks ? 5 : 0;
		int barsW = channels * barW + (channels - 1) * gap;
		// Example: w 80, labels 20, ticks 5, two bars at size 1 (6 + 3 + 6 = 15) gives x0 = (80 -
		// 20 - 5 - 15) / 2 = 20 and barsX = 45.
		int x0 = m_Alignment == 1 ? 2 : Math.max(2, (w - labelsW - ticksW - barsW) / 2);
		int barsX = x0 + labelsW + ticksW;
		// Room for a line of counter text above the bars, and 14 px for the phase strip below
		// them.
		int top = m_EnableOverloadCounter ? fm.getHeight() + 2 : 4;
		int bottom = h - (m_EnablePhaseMeter ? 14 : 4);
		int barH = bottom - top;
		// When the component is too short for bars, only the black background is drawn.
		if (barH <= 0) {
			return;
		}

		// ticks and labels
		g.setColor(Color.LIGHT_GRAY);
		for (int i = 0; i < scale.getMarkCount(); i++) {
			// Unit 99 maps to top and 0 to bottom. Example: barH 200 puts unit 50 at bottom - 101.
			int y = bottom - scale.getMarkScaleUnit(i) * barH / AudioScale.MAX_SCALE_UNIT;
			if (m_EnableTicks) {
				g.drawLine(x0 + labelsW, y, x0 + labelsW + ticksW - 2, y);
			}
			if (m_EnableLabels) {
				String s = scale.getMarkLabel(i);
				g.drawString(s, x0 + labelsW - 2 - fm.stringWidth(s), y + fm.getAscent() / 2);
			}
		}

		// bars: each zone lit up to the level, dimmed above it
		for (int c = 0; c < channels; c++) {
			int bx = barsX + c * (barW + gap);
			int unit = scale.toScaleUnit(AlmCalculator.toDBFS(levels[c]));
			int litY = bottom - unit * barH / AudioScale.MAX_SCALE_UNIT;
			int[] limits = new int[] { 0, zones[0], zones[1], AudioScale.MAX_SCALE_UNIT };
			for (int z = 0; z < 3; z++) {
				int zLo = bottom - limits[z] * barH / AudioScale.MAX_SCALE_UNIT;
				// Math.max keeps a zone's top from falling below its bottom when a zone limit is
				// lower than the one before it.
				int zHi = bottom - Math.max(limits[z], limits[z + 1]) * barH / AudioScale.MAX_SCALE_UNIT;
				// Example on the dBFS scale, whose zones are at units 66 and 84: at level unit 75,
				// zone 0 is fully lit, zone 1 is lit from 66 to 75 and dim from 75 to 84, and zone
				// 2 is all dim.
				int lit = Math.max(zHi, litY);
				if (lit < zLo) {
					g.setColor(colors[z]);
					g.fillRect(bx, lit, barW, zLo - lit);
				}
				if (zHi < Math.min(lit, zLo)) {
					g.setColor(colors[z].darker().darker());
					g.fillRect(bx, zHi, barW, Math.min(lit, zLo) - zHi);
				}
			}
			if (m_EnableOverloadCounter) {
				String s = String.valueOf(counters[c]);
				// Red once any overload has been counted on that channel.
				g.setColor(counters[c] > 0 ? Color.RED : Color.GRAY);
				g.drawString(s, bx + (barW - fm.stringWidth(s)) / 2, fm.getAscent());
			}
		}

		// phase meter
		if (m_EnablePhaseMeter) {
			// The strip is at least 40 px wide, centred under the bars unless left aligned. The 3
			// px marker sits at phase * pw / 1023.
			int pw = Math.max(barsW, 40);
			int px = m_Alignment == 1 ? barsX : barsX + (barsW - pw) / 2;
			int py = bottom + 4;
			g.setColor(Color.GRAY);
			g.drawRect(px, py, pw, 8);
			g.drawLine(px + pw / 2, py, px + pw / 2, py + 8);
			g.setColor(phase >= 512 ? Color.GREEN : Color.RED);
			g.fillRect(px + phase * pw / 1023 - 1, py + 1, 3, 7);
		}
	}

	/**
	 * The lightweight component the meter is drawn on.
	 */
	class MeterComponent extends JComponent {

		private static final long serialVersionUID = 3316204536829406431L;

		public MeterComponent() {
			setPreferredSize(new Dimension(80, 240));
		}

		protected void paintComponent(Graphics g) {
			paintMeter(g, getWidth(), getHeight());
		}
	}

	/**
	 * Both controls of the renderer.
	 */
	class ControlAdaptor implements MTAudioMeterRendererControl, MTOverloadCounterControl {

		public Component getControlComponent() {
			return null;
		}

		public void setEnableOverloadCounter(boolean enable) {
			m_EnableOverloadCounter = enable;
			repaint();
		}

		public void setEnablePhaseMeter(boolean enable) {
			m_EnablePhaseMeter = enable;
			repaint();
		}

		public void setEnableTicks(boolean enable) {
			m_EnableTicks = enable;
			repaint();
		}

		public void setEnableLabels(boolean enable) {
			m_EnableLabels = enable;
			repaint();
		}

		public void setMeterSize(int size) {
			// Clamped to 1..10; for example, 0 becomes 1 and 15 becomes 10. Bar width is 6 px per
			// step.
			m_MeterSize = Math.max(1, Math.min(10, size));
			repaint();
		}

		public void setMeterAlignment(int alignment) {
			m_Alignment = alignment;
			repaint();
		}

		/**
		 * Null is ignored and the current scale stays in use.
		 */
		public void setAudioScale(AudioScale scale) {
			if (scale != null) {
				m_AudioScale = scale;
				repaint();
			}
		}

		public AudioScale getAudioScale() {
			return m_AudioScale;
		}

		/**
		 * Overload state is kept, so a channel that is still over is counted again only after it
		 * drops and rises again.
		 */
		public void reset() {
			synchronized (MTAudioMeterDataRenderer.this) {
				m_Counters[0] = m_Counters[1] = 0;
			}
			repaint();
		}

		/**
		 * Out-of-range channels are ignored. A new threshold takes effect on the next record,
		 * without a repaint.
		 */
		public void setThreshold(int channel, int threshold) {
			if (channel >= 0 && channel < 2) {
				m_Thresholds[channel] = threshold;
			}
		}
	}
}
