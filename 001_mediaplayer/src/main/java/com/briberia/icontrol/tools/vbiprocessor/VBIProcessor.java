package com.briberia.icontrol.tools.vbiprocessor;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * EIA-608 line-21 decoder: pop-on, roll-up and paint-on captions into a 32x15 caption grid, XDS
 * packets and V-chip (content advisory) ratings.
 * <p>
 * Input of {@link #process(byte[])}: the bytes of line 21 of the field the source grabs, two bytes
 * per field (byte 1, byte 2), each 7 bits plus odd parity in bit 7, in the order they were
 * broadcast. An array may hold any number of such pairs; a trailing odd byte is dropped.
 * <p>
 * The parser mode selects the caption channel: 1 = CC1, 2 = CC2, 3 = CC3, 4 = CC4. CC1 and CC3 are
 * data channel 1 of field 1 and field 2, CC2 and CC4 data channel 2; since the bytes of one field
 * come in, modes 1 and 3 (and 2 and 4) decode the same codes. XDS packets (field 2) are decoded in
 * every mode. Events go to the listeners on the caller's thread.
 */
public class VBIProcessor {

	private final static Logger log = Logger.getLogger(VBIProcessor.class);

	public static final int COLUMNS = 32;
	public static final int ROWS = 15;

	/** XDS types handed to getXDSParameter and xdsNotify. */
	public static final int XDS_VCHIP = 1;
	public static final int XDS_TIME_DATE = 2;
	public static final int XDS_NETWORK = 3;
	public static final int XDS_STATION = 4;
	public static final int XDS_PROGRAM = 5;
	public static final int XDS_TIMEZONE = 6;
	public static final int XDS_DESCRIPTION = 7;
	public static final int XDS_LENGTH = 8;
	public static final int XDS_TYPE = 9;
	public static final int XDS_NAME = 10;
	public static final int XDS_CHANNEL = 11;
	public static final int XDS_TSID = 12;
	public static final int XDS_ELAPSED = 13;

	/** Ratings: 38 + index in this table (MPA 38-45, US TV 46-52, Canadian 53-59 and 60-65, 66 other). */
	public static final int RATING_BASE = 38;
	private static final String[] RATING_NAMES = {
		"MPA N/A", "MPA G", "MPA PG", "MPA PG-13", "MPA R", "MPA NC-17", "MPA X", "MPA Not Rated",
		"US TV None", "US TV-Y", "US TV-Y7", "US TV-G", "US TV-PG", "US TV-14", "US TV-MA",
		"CAN Exempt", "CAN C", "CAN C8+", "CAN G", "CAN PG", "CAN 14+", "CAN 18+",
		"CAN-FR Exempt", "CAN-FR G", "CAN-FR 8 ans+", "CAN-FR 13 ans+", "CAN-FR 16 ans+", "CAN-FR 18 ans+",
		"Non-US"
	};
	private static final String[] PROGRAM_TYPES = {
		"Education", "Entertainment", "Movie", "News", "Religious", "Sports", "Other"
	};

	/** Special characters, second byte 0x30-0x3F after 0x11 (0x39 is a transparent space). */
	private static final String SPECIAL = "\u00AE\u00B0\u00BD\u00BF\u2122\u00A2\u00A3\u266A\u00E0 \u00E8\u00E2\u00EA\u00EE\u00F4\u00FB";
	/** Extended characters, second byte 0x20-0x3F after 0x12, then after 0x13. */
	private static final String EXTENDED =
		"\u00C1\u00C9\u00D3\u00DA\u00DC\u00FC\u2018\u00A1*'\u2014\u00A9\u2120\u2022\u201C\u201D"
		+ "\u00C0\u00C2\u00C7\u00C8\u00CA\u00CB\u00EB\u00CE\u00CF\u00EF\u00D4\u00D9\u00F9\u00DB\u00AB\u00BB"
		+ "\u00C3\u00E3\u00CD\u00CC\u00EC\u00D2\u00F2\u00D5\u00F5{}\\^_|~"
		+ "\u00C4\u00E4\u00D6\u00F6\u00DF\u00A5\u00A4\u2502\u00C5\u00E5\u00D8\u00F8\u250C\u2510\u2514\u2518";
	/** Row (1-based) of a preamble address code, by the low 3 bits of its first byte. */
	private static final int[] PAC_ROWS = { 11, 1, 3, 12, 14, 5, 7, 9 };

	private static final int MODE_TEXT = 0;
	private static final int MODE_POPON = 1;
	private static final int MODE_ROLLUP = 2;
	private static final int MODE_PAINTON = 3;

	private final int m_Channel;
	private final ArrayList m_Listeners = new ArrayList();

	private char[] m_Displayed = new char[COLUMNS * ROWS];
	private byte[] m_DisplayedAttr = new byte[COLUMNS * ROWS];
	private char[] m_NonDisplayed = new char[COLUMNS * ROWS];
	private byte[] m_NonDisplayedAttr = new byte[COLUMNS * ROWS];
	private boolean m_CCChanged;

	private int m_Mode;
	private int m_RollUpRows;
	private int m_Row;
	private int m_Col;
	private byte m_Attr;
	/** Whether the last character written moved the cursor on. */
	private boolean m_Advanced;
	/** Data channel (0 or 1) of the last control code; -1 before any. */
	private int m_DataChannel;
	private int m_LastC1;
	private int m_LastC2;

	private boolean m_InXDS;
	private int m_XDSKey;
	private ByteArrayOutputStream m_XDSPacket;
	private final HashMap m_XDSPackets = new HashMap();
	private final Object[] m_XDSValues = new Object[XDS_ELAPSED + 1];
	private final String[] m_Description = new String[8];
	private int m_Rating;

	/**
	 * @param parserMode the caption channel, 1 to 4 (CC1 to CC4); other values give CC1.
	 */
	public VBIProcessor(int parserMode) {
		m_Channel = (parserMode >= 1 && parserMode <= 4) ? (parserMode - 1) & 1 : 0;
		clearState();
	}

	public void addVBIEventListener(VBIEventListener l) {
		synchronized (m_Listeners) {
			m_Listeners.add(l);
		}
	}

	public void dispose() {
		synchronized (m_Listeners) {
			m_Listeners.clear();
		}
	}

	/** The caption grid in columns x rows. */
	public Dimension getScreenSize() {
		return new Dimension(COLUMNS, ROWS);
	}

	public synchronized CCSnapshot createCCSnapshot() {
		CCSnapshot s = new CCSnapshot(COLUMNS, ROWS);
		updateCCSnapshot(s);
		return s;
	}

	/** Copies the displayed grid into the snapshot's own arrays. */
	public synchronized void updateCCSnapshot(CCSnapshot s) {
		System.arraycopy(m_Displayed, 0, s.getTextBuffer(), 0, m_Displayed.length);
		System.arraycopy(m_DisplayedAttr, 0, s.getAttrBuffer(), 0, m_DisplayedAttr.length);
	}

	/** The current rating (RATING_BASE and up), or 0 when none was received. */
	public synchronized int getRating() {
		return m_Rating;
	}

	/** The value of an XDS type (XDS_*), or null; XDS_TIME_DATE is a Calendar, the others Strings. */
	public synchronized Object getXDSParameter(int type) {
		return (type > 0 && type < m_XDSValues.length) ? m_XDSValues[type] : null;
	}

	/** Clears captions, XDS and rating, as after a loss of signal. */
	public synchronized void reset() {
		boolean hadText = false;
		for (int i = 0; i < m_Displayed.length; i++) {
			hadText |= m_Displayed[i] != 0;
		}
		clearState();
		if (hadText) {
			fireCC();
		}
		setRating(0);
		for (int type = 1; type < m_XDSValues.length; type++) {
			setXDS(type, null);
		}
		m_XDSPackets.clear();
		for (int i = 0; i < m_Description.length; i++) {
			m_Description[i] = null;
		}
	}

	public synchronized void process(byte[] data) {
		m_CCChanged = false;
		for (int i = 0; i + 1 < data.length; i += 2) {
			processPair(data[i] & 0x7F, data[i + 1] & 0x7F);
		}
		if (m_CCChanged) {
			fireCC();
		}
	}

	private void clearState() {
		erase(m_Displayed, m_DisplayedAttr);
		erase(m_NonDisplayed, m_NonDisplayedAttr);
		m_Mode = MODE_POPON;
		m_RollUpRows = 2;
		m_Row = ROWS - 1;
		m_Col = 0;
		m_Attr = 0;
		m_DataChannel = -1;
		m_LastC1 = -1;
		m_InXDS = false;
		m_XDSPacket = null;
	}

	private void processPair(int c1, int c2) {
		if (c1 == 0 && c2 == 0) {
			return; // padding
		}
		if (c1 >= 0x10 && c1 <= 0x1F) {
			// Control codes are sent twice; the repetition is dropped.
			if (c1 == m_LastC1 && c2 == m_LastC2) {
				m_LastC1 = -1;
				return;
			}
			m_LastC1 = c1;
			m_LastC2 = c2;
			m_InXDS = false;
			m_DataChannel = (c1 & 0x08) >> 3;
			if (m_DataChannel == m_Channel) {
				control(c1 & 0x17, c2);
			}
			return;
		}
		m_LastC1 = -1;
		if (c1 >= 0x01 && c1 <= 0x0F) {
			xdsControl(c1, c2);
		} else if (m_InXDS) {
			xdsData(c1);
			xdsData(c2);
		} else if (m_DataChannel == m_Channel) {
			if (c1 >= 0x20) {
				putChar(basicChar(c1));
			}
			if (c2 >= 0x20) {
				putChar(basicChar(c2));
			}
		}
	}

	private static char basicChar(int c) {
		switch (c) {
		case 0x2A: return '\u00E1';
		case 0x5C: return '\u00E9';
		case 0x5E: return '\u00ED';
		case 0x5F: return '\u00F3';
		case 0x60: return '\u00FA';
		case 0x7B: return '\u00E7';
		case 0x7C: return '\u00F7';
		case 0x7D: return '\u00D1';
		case 0x7E: return '\u00F1';
		case 0x7F: return '\u25A0';
		default: return (char) c;
		}
	}

	// c1 is the first byte with the channel bit cleared (0x10-0x17).
	private void control(int c1, int c2) {
		if ((c1 == 0x14 || c1 == 0x15) && c2 >= 0x20 && c2 <= 0x2F) {
			command(c2); // 0x15 is the field 2 form
		} else if (c2 >= 0x40) {
			preamble(c1, c2);
		} else if (c1 == 0x11 && c2 >= 0x20 && c2 <= 0x2F) {
			// mid-row code: attributes for what follows, shown as a space
			m_Attr = (byte) ((((c2 & 0x0E) == 0x0E) ? 1 : 0) | (((c2 & 1) != 0) ? 2 : 0));
			putChar(' ');
		} else if (c1 == 0x11 && c2 >= 0x30) {
			putChar(SPECIAL.charAt(c2 - 0x30));
		} else if ((c1 == 0x12 || c1 == 0x13) && c2 >= 0x20) {
			// An extended character replaces the standard one sent before it.
			if (m_Col > 0 && m_Advanced) {
				m_Col--;
			}
			putChar(EXTENDED.charAt((c1 - 0x12) * 32 + c2 - 0x20));
		} else if (c1 == 0x17 && c2 >= 0x21 && c2 <= 0x23) {
			m_Col = Math.min(COLUMNS - 1, m_Col + c2 - 0x20); // tab offset
		}
	}

	private void command(int c2) {
		switch (c2) {
		case 0x20: // resume caption loading: pop-on
			m_Mode = MODE_POPON;
			break;
		case 0x21: // backspace
			if (m_Mode != MODE_TEXT && m_Col > 0) {
				m_Col--;
				setCell(m_Col, (char) 0, (byte) 0);
			}
			break;
		case 0x24: // delete to end of row
			if (m_Mode != MODE_TEXT) {
				for (int c = m_Col; c < COLUMNS; c++) {
					setCell(c, (char) 0, (byte) 0);
				}
			}
			break;
		case 0x25: case 0x26: case 0x27: // roll-up, 2 to 4 rows
			if (m_Mode != MODE_ROLLUP) {
				eraseDisplayed();
				erase(m_NonDisplayed, m_NonDisplayedAttr);
				m_Row = ROWS - 1;
				m_Col = 0;
				m_Mode = MODE_ROLLUP;
			}
			m_RollUpRows = c2 - 0x23;
			m_Row = Math.max(m_Row, m_RollUpRows - 1);
			break;
		case 0x29: // resume direct captioning: paint-on
			if (m_Mode == MODE_ROLLUP) {
				eraseDisplayed();
			}
			m_Mode = MODE_PAINTON;
			break;
		case 0x2A: case 0x2B: // text restart, resume text display
			m_Mode = MODE_TEXT;
			break;
		case 0x2C: // erase displayed memory
			eraseDisplayed();
			break;
		case 0x2D: // carriage return
			if (m_Mode == MODE_ROLLUP) {
				rollUp();
			}
			break;
		case 0x2E: // erase non-displayed memory
			erase(m_NonDisplayed, m_NonDisplayedAttr);
			break;
		case 0x2F: { // end of caption: swap the memories
			char[] t = m_Displayed;
			m_Displayed = m_NonDisplayed;
			m_NonDisplayed = t;
			byte[] a = m_DisplayedAttr;
			m_DisplayedAttr = m_NonDisplayedAttr;
			m_NonDisplayedAttr = a;
			m_Mode = MODE_POPON;
			m_CCChanged = true;
			break;
		}
		default: // alarm off/on, flash on
			break;
		}
	}

	private void preamble(int c1, int c2) {
		if (m_Mode == MODE_TEXT) {
			return;
		}
		int row = PAC_ROWS[c1 & 7] - 1 + ((c1 != 0x10 && (c2 & 0x20) != 0) ? 1 : 0);
		if (m_Mode == MODE_ROLLUP) {
			row = Math.max(row, m_RollUpRows - 1);
			if (row != m_Row) {
				// The roll-up window moves to its new base row with its text.
				char[] t = new char[m_Displayed.length];
				byte[] a = new byte[m_Displayed.length];
				for (int i = 0; i < m_RollUpRows; i++) {
					System.arraycopy(m_Displayed, (m_Row - i) * COLUMNS, t, (row - i) * COLUMNS, COLUMNS);
					System.arraycopy(m_DisplayedAttr, (m_Row - i) * COLUMNS, a, (row - i) * COLUMNS, COLUMNS);
				}
				m_Displayed = t;
				m_DisplayedAttr = a;
				m_CCChanged = true;
			}
		}
		m_Row = row;
		int code = (c2 >> 1) & 0x0F;
		m_Col = code >= 8 ? (code - 8) * 4 : 0;
		m_Attr = (byte) ((code == 7 ? 1 : 0) | (((c2 & 1) != 0) ? 2 : 0));
	}

	private void rollUp() {
		int top = m_Row - m_RollUpRows + 1;
		System.arraycopy(m_Displayed, (top + 1) * COLUMNS, m_Displayed, top * COLUMNS, (m_RollUpRows - 1) * COLUMNS);
		System.arraycopy(m_DisplayedAttr, (top + 1) * COLUMNS, m_DisplayedAttr, top * COLUMNS, (m_RollUpRows - 1) * COLUMNS);
		for (int c = 0; c < COLUMNS; c++) {
			m_Displayed[m_Row * COLUMNS + c] = 0;
			m_DisplayedAttr[m_Row * COLUMNS + c] = 0;
		}
		m_Col = 0;
		m_CCChanged = true;
	}

	private void putChar(char ch) {
		if (m_Mode == MODE_TEXT) {
			return;
		}
		setCell(m_Col, ch, m_Attr);
		m_Advanced = m_Col < COLUMNS - 1;
		if (m_Advanced) {
			m_Col++;
		}
	}

	/** Writes a cell of the current row: pop-on loads the hidden memory, the other modes the shown one. */
	private void setCell(int col, char ch, byte attr) {
		int i = m_Row * COLUMNS + col;
		if (m_Mode == MODE_POPON) {
			m_NonDisplayed[i] = ch;
			m_NonDisplayedAttr[i] = attr;
		} else {
			m_Displayed[i] = ch;
			m_DisplayedAttr[i] = attr;
			m_CCChanged = true;
		}
	}

	private void eraseDisplayed() {
		erase(m_Displayed, m_DisplayedAttr);
		m_CCChanged = true;
	}

	private static void erase(char[] text, byte[] attr) {
		for (int i = 0; i < text.length; i++) {
			text[i] = 0;
			attr[i] = 0;
		}
	}

	// ---------------------------------------------------------------- XDS

	/** Start (odd), continue (even) and end (0x0F, c2 = checksum) codes of XDS packets. */
	private void xdsControl(int c1, int c2) {
		if (c1 == 0x0F) {
			if (m_XDSPacket != null) {
				byte[] d = m_XDSPacket.toByteArray();
				int cls = m_XDSKey >> 8, type = m_XDSKey & 0xFF;
				// The checksum makes start code, type, data, end code and checksum sum to 0 modulo 128.
				int sum = cls * 2 + 1 + type + 0x0F + c2;
				for (int i = 0; i < d.length; i++) {
					sum += d[i];
				}
				if ((sum & 0x7F) == 0) {
					decodeXDS(cls, type, d);
				} else {
					log.debug("xdsControl - bad checksum, class " + cls + " type " + type);
				}
				m_XDSPackets.remove(new Integer(m_XDSKey));
			}
			m_InXDS = false;
			m_XDSPacket = null;
			return;
		}
		m_InXDS = true;
		m_XDSKey = ((c1 - 1) / 2) << 8 | c2;
		Integer key = new Integer(m_XDSKey);
		if ((c1 & 1) != 0) {
			m_XDSPacket = new ByteArrayOutputStream();
			m_XDSPackets.put(key, m_XDSPacket);
		} else {
			m_XDSPacket = (ByteArrayOutputStream) m_XDSPackets.get(key);
		}
	}

	private void xdsData(int c) {
		if (m_XDSPacket == null || c == 0) {
			return;
		}
		if (m_XDSPacket.size() >= 32) {
			// longer than any packet may be: dropped
			m_XDSPackets.remove(new Integer(m_XDSKey));
			m_XDSPacket = null;
			return;
		}
		m_XDSPacket.write(c);
	}

	private void decodeXDS(int cls, int type, byte[] d) {
		int n = d.length;
		switch (cls << 8 | type) {
		case 0x0001: // current program identification: start time
			if (n >= 4) {
				setXDS(XDS_PROGRAM, (d[3] & 0x0F) + "/" + (d[2] & 0x1F) + " " + two(d[1] & 0x1F) + ":" + two(d[0] & 0x3F));
			}
			break;
		case 0x0002: // length and time in show
			if (n >= 2) {
				setXDS(XDS_LENGTH, (d[1] & 0x3F) + ":" + two(d[0] & 0x3F));
			}
			if (n >= 4) {
				setXDS(XDS_ELAPSED, (d[3] & 0x3F) + ":" + two(d[2] & 0x3F) + (n >= 5 ? ":" + two(d[4] & 0x3F) : ""));
			}
			break;
		case 0x0003: // program name
			setXDS(XDS_NAME, text(d, 0, n));
			break;
		case 0x0004: { // program type
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < n; i++) {
				int c = d[i] - 0x20;
				sb.append(i > 0 ? ", " : "").append(c >= 0 && c < PROGRAM_TYPES.length ? PROGRAM_TYPES[c] : "0x" + Integer.toHexString(d[i]));
			}
			setXDS(XDS_TYPE, sb.toString());
			break;
		}
		case 0x0005: // content advisory
			if (n >= 2) {
				rating(d[0], d[1]);
			}
			break;
		case 0x0010: case 0x0011: case 0x0012: case 0x0013:
		case 0x0014: case 0x0015: case 0x0016: case 0x0017: { // program description rows
			m_Description[type - 0x10] = text(d, 0, n);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < m_Description.length; i++) {
				if (m_Description[i] != null && m_Description[i].length() > 0) {
					sb.append(sb.length() > 0 ? " " : "").append(m_Description[i]);
				}
			}
			setXDS(XDS_DESCRIPTION, sb.toString());
			break;
		}
		case 0x0201: // network name
			setXDS(XDS_NETWORK, text(d, 0, n));
			break;
		case 0x0202: // call letters, then optionally the 2-digit native channel
			setXDS(XDS_STATION, text(d, 0, Math.min(n, 4)));
			if (n >= 6) {
				setXDS(XDS_CHANNEL, text(d, 4, 6));
			}
			break;
		case 0x0204: // transmission signal identifier, 4 bits a byte, most significant first
			if (n >= 4) {
				int tsid = (d[0] & 0xF) << 12 | (d[1] & 0xF) << 8 | (d[2] & 0xF) << 4 | (d[3] & 0xF);
				setXDS(XDS_TSID, "0x" + Integer.toHexString(0x10000 | tsid).substring(1).toUpperCase());
			}
			break;
		case 0x0301: // time of day (UTC)
			if (n >= 6) {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				cal.clear();
				cal.set(1990 + (d[5] & 0x3F), (d[3] & 0x0F) - 1, d[2] & 0x1F, d[1] & 0x1F, d[0] & 0x3F, 0);
				setXDS(XDS_TIME_DATE, cal);
			}
			break;
		case 0x0304: // local time zone
			if (n >= 1) {
				setXDS(XDS_TIMEZONE, "UTC-" + (d[0] & 0x1F) + ((d[0] & 0x20) != 0 ? " DST" : ""));
			}
			break;
		default:
			break;
		}
	}

	/** Content advisory: the rating system in bits 3-4 of both bytes, the rating in bits 0-2. */
	private void rating(int b1, int b2) {
		int r = b1 & 7, g = b2 & 7;
		int idx;
		if ((b1 & 0x18) == 0x08) {
			idx = 8 + (g == 7 ? 0 : g); // US TV parental guidelines
		} else if ((b1 & 0x18) != 0x18) {
			idx = r; // MPA
		} else if ((b2 & 0x18) == 0x00) {
			idx = g < 7 ? 15 + g : 28; // Canadian English
		} else if ((b2 & 0x18) == 0x08) {
			idx = g < 6 ? 22 + g : 28; // Canadian French
		} else {
			idx = 28;
		}
		String name = RATING_NAMES[idx];
		if (idx > 8 && idx < 15) {
			// US TV content flags: dialogue, language, sex, violence (fantasy violence for TV-Y7)
			String f = ((b1 & 0x20) != 0 ? "D" : "") + ((b2 & 0x08) != 0 ? "L" : "") + ((b2 & 0x10) != 0 ? "S" : "")
					+ ((b2 & 0x20) != 0 ? (idx == 10 ? "FV" : "V") : "");
			if (f.length() > 0) {
				name += "-" + f;
			}
		}
		setXDS(XDS_VCHIP, name);
		setRating(RATING_BASE + idx);
	}

	private void setRating(int rating) {
		int old = m_Rating;
		if (old == rating) {
			return;
		}
		m_Rating = rating;
		Object[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			((VBIEventListener) ls[i]).vchipNotify(this, old, rating);
		}
	}

	private void setXDS(int type, Object value) {
		Object old = m_XDSValues[type];
		if (old == null ? value == null : old.equals(value)) {
			return;
		}
		m_XDSValues[type] = value;
		Object[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			((VBIEventListener) ls[i]).xdsNotify(this, type, old, value);
		}
	}

	private void fireCC() {
		Object[] ls = listeners();
		for (int i = 0; i < ls.length; i++) {
			((VBIEventListener) ls[i]).ccNotify(this);
		}
	}

	private Object[] listeners() {
		synchronized (m_Listeners) {
			return m_Listeners.toArray();
		}
	}

	private static String text(byte[] d, int from, int to) {
		StringBuffer sb = new StringBuffer();
		for (int i = from; i < to; i++) {
			sb.append(basicChar(d[i]));
		}
		return sb.toString().trim();
	}

	private static String two(int v) {
		return v < 10 ? "0" + v : String.valueOf(v);
	}
}
