package com.briberia.streaming.tools.media.renderer.video;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A named audio meter scale. It places levels (dBFS) on the meter in scale units, 0 (bottom) to
 * 99 (top), with marks evenly spaced over that range, and holds the zone limits and colours the
 * meter draws with. The zone arrays are live: writes into them show on the next paint.
 */
public class AudioScale {

	public static final int MAX_SCALE_UNIT = 99;

	private String m_Name;

	/** dBFS of each mark, ascending */
	private double[] m_MarkDBFS;

	private String[] m_MarkLabels;

	/** [0] middle-zone limit, [1] top-zone limit, in scale units */
	private int[] m_ZoneLevels = new int[2];

	/** [0] lower, [1] middle, [2] top zone */
	private Color[] m_ZoneColors = new Color[] { Color.GREEN, Color.YELLOW, Color.RED };

	/**
	 * @param name scale name
	 * @param refDBFS dBFS of the scale's 0
	 * @param marks marks in scale dB (relative to refDBFS), ascending
	 * @param labels mark labels, or null to print the marks
	 * @param middle start of the middle zone, in scale dB
	 * @param top start of the top zone, in scale dB
	 */
	public AudioScale(String name, double refDBFS, double[] marks, String[] labels, double middle, double top) {
		m_Name = name;
		m_MarkDBFS = new double[marks.length];
		m_MarkLabels = new String[marks.length];
		for (int i = 0; i < marks.length; i++) {
			m_MarkDBFS[i] = refDBFS + marks[i];
			m_MarkLabels[i] = labels != null ? labels[i] : (marks[i] > 0 ? "+" : "") + (int) marks[i];
		}
		m_ZoneLevels[0] = toScaleUnit(refDBFS + middle);
		m_ZoneLevels[1] = toScaleUnit(refDBFS + top);
	}

	/**
	 * @return a fresh instance of each predefined scale
	 */
	public static List createDefaultScales() {
		List list = new ArrayList();
		list.add(new AudioScale("dBFS", 0, new double[] { -60, -50, -40, -30, -20, -10, 0 }, null, -20, -9));
		list.add(new AudioScale("VU", -20, new double[] { -20, -10, -7, -5, -3, -2, -1, 0, 1, 2, 3 }, null, -3, 0));
		list.add(new AudioScale("PPM EBU", -18, new double[] { -12, -8, -4, 0, 4, 8, 12 }, null, 0, 9));
		list.add(new AudioScale("PPM BBC", -18, new double[] { -14, -8, -4, 0, 4, 8, 12 },
				new String[] { "1", "2", "3", "4", "5", "6", "7" }, 0, 8));
		list.add(new AudioScale("PPM DIN", -9, new double[] { -50, -40, -30, -20, -10, -5, 0, 5 }, null, -10, 0));
		list.add(new AudioScale("PPM Nordic", -18, new double[] { -36, -30, -24, -18, -12, -6, 0, 6, 12 }, null, 0, 9));
		return list;
	}

	public String getName() {
		return m_Name;
	}

	public int[] getZoneLevelsInScaleUnit() {
		return m_ZoneLevels;
	}

	public Color[] getZoneColors() {
		return m_ZoneColors;
	}

	public int getMarkCount() {
		return m_MarkDBFS.length;
	}

	/**
	 * @return scale unit of mark i
	 */
	public int getMarkScaleUnit(int i) {
		return (int) Math.round((double) MAX_SCALE_UNIT * i / (m_MarkDBFS.length - 1));
	}

	public String getMarkLabel(int i) {
		return m_MarkLabels[i];
	}

	/**
	 * Places a level on the scale, linearly between marks; levels beyond the end marks stay at
	 * 0 or 99.
	 *
	 * @param dBFS level in dB relative to full scale
	 * @return scale unit, 0..99
	 */
	public int toScaleUnit(double dBFS) {
		int n = m_MarkDBFS.length;
		if (!(dBFS > m_MarkDBFS[0])) {
			return 0;
		}
		for (int i = 1; i < n; i++) {
			if (dBFS <= m_MarkDBFS[i]) {
				double f = (dBFS - m_MarkDBFS[i - 1]) / (m_MarkDBFS[i] - m_MarkDBFS[i - 1]);
				return (int) Math.round(MAX_SCALE_UNIT * (i - 1 + f) / (n - 1));
			}
		}
		return MAX_SCALE_UNIT;
	}
}
