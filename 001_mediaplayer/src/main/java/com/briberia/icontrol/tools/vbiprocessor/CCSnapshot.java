package com.briberia.icontrol.tools.vbiprocessor;

import java.awt.Dimension;

/**
 * A copy of the displayed caption grid: row-major, width times height cells. A 0 character is an
 * empty cell; attribute bit 0x1 is italics, 0x2 underline.
 */
public class CCSnapshot {
	private final Dimension m_Size;
	private final char[] m_Text;
	private final byte[] m_Attr;

	CCSnapshot(int width, int height) {
		m_Size = new Dimension(width, height);
		m_Text = new char[width * height];
		m_Attr = new byte[width * height];
	}

	public char[] getTextBuffer() {
		return m_Text;
	}

	public byte[] getAttrBuffer() {
		return m_Attr;
	}

	public Dimension getScreenSize() {
		return new Dimension(m_Size);
	}
}
