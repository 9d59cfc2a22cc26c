/*
 * Overlays a decoded timecode on a component. The constructor registers this object as the
 * effect's listener, and the effect then pushes 4-byte BCD data to timecode(). That method rejects
 * invalid fields and requires the same hour and minute over several consecutive frames before
 * showing anything; after that it rebuilds the string on every valid frame and requests a repaint.
 * paintComponent recomputes the font and position when the size changes and draws the string. Both
 * methods lock on this, so the string is swapped and drawn consistently.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui.timecode;

import com.briberia.streaming.tools.media.effect.video.JPEGTimecodeEffect;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.HashMap;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class TimecodeDisplayUI extends JComponent
		implements JPEGTimecodeEffect.Listener {

	private static final long serialVersionUID = -6917743060319551000L;

	private static Logger log = Logger.getLogger(TimecodeDisplayUI.class);

	public static String TIMECODE_FONT_NAME = "Lucida Console";

	private static final String SEMI_COLON = ":";
	private static final int TIMECODE_VALIDATION = 3;
	/**
	 * timecode() increments the null counter on each null call. With the counter at 0, six nulls
	 * raise it to 6 and the seventh clears the display; the counter resets only on non-null data.
	 */
	private static final int DATA_NULL_MAX = 6;

	private int width;
	private int height;

	/**
	 * -1 means no position yet, so nothing is drawn until calculateTextPosition finds a font that
	 * fits.
	 */
	private int startX = -1;
	private int startY = -1;
	private AttributedString timecodeString;

	private Font font;
	/**
	 * A raw map shared by every built string; the size-7 font applies until calculateTextPosition
	 * puts the fitted font.
	 */
	private HashMap textMapAttributes = new HashMap();

	/**
	 * Candidate hour and minute awaiting confirmation, where -1 means no candidate.
	 */
	private int hour = -1;
	private int mn = -1;

	private int validationCounter = 0;
	private int dataNullCounter = 0;

	public TimecodeDisplayUI(JPEGTimecodeEffect tcEffect) {
		textMapAttributes.put(TextAttribute.FONT, new Font(TIMECODE_FONT_NAME, 0, 7));
		textMapAttributes.put(TextAttribute.FOREGROUND, Color.WHITE);
		textMapAttributes.put(TextAttribute.BACKGROUND, Color.BLACK);

		tcEffect.setTimecodeListener(this);
	}

	public void dispose() {
	}

	public void paintComponent(Graphics g) {
		// Metrics are recomputed only when the size changes. Because the cached size starts at
		// 0x0, a component that stays empty never computes a position.
		if ((this.width != getWidth()) || (this.height != getHeight())) {
			this.width = getWidth();
			this.height = getHeight();

			if ((this.width > 0) && (this.height > 0)) {
				calculateTextPosition(g);
			}
		}

		if ((this.startX == -1) || (this.startY == -1)) {
			return;
		}

		synchronized (this) {
			if (this.timecodeString != null)
				g.drawString(this.timecodeString.getIterator(), this.startX, this.startY);
		}
	}

	// Picks the largest font whose height fits in 10% of the height and whose
	// 11-character timecode fits in 80% of the width, anchored at the top right.
	private void calculateTextPosition(Graphics g) {
		// Example: a 640x480 component gives 48 pixels of height and 512 pixels of width; sizes 20
		// down to 1 are tried.
		int hPercent = (int) (this.height * 10.0F / 100.0F);
		int vPercent_80 = (int) (this.width * 80.0F / 100.0F);

		for (int fontSize = 20; fontSize > 0; fontSize--) {
			this.font = new Font(TIMECODE_FONT_NAME, 0, fontSize);
			FontMetrics fm = g.getFontMetrics(this.font);

			int fHeight = fm.getHeight();
			if (fHeight > hPercent) {
				continue;
			}

			// Eleven digit widths cover "HH:MM:SS:FF", since colons are measured as digits.
			int timecodeSize = fm.charWidth('0') * 11;

			if (timecodeSize > vPercent_80) {
				continue;
			}

			// Leaves a 5-pixel right margin, and uses the font height as the baseline so the text
			// hugs the top edge.
			this.startX = (this.width - timecodeSize - 5);
			this.startY = fHeight;

			this.textMapAttributes.put(TextAttribute.FONT, this.font);
			return;
		}
	}

	/**
	 * Expects at least four bytes holding hour, minute, second and frame. Masks keep 6, 7, 7 and 6
	 * low bits respectively.
	 */
	public void timecode(byte[] data) {
		synchronized (this) {
			if (data != null) {
				this.dataNullCounter = 0;
				int _hour = getBCD_Hour(data[0] & 0x3F);
				// Limits allow minutes and seconds of 0 to 59 and frames of 0 to 29.
				int _mn = getBCD(data[1] & 0x7F, 5, 9);
				int sec = getBCD(data[2] & 0x7F, 5, 9);
				int frame = getBCD(data[3] & 0x3F, 2, 9);

				if ((_hour == -1) || (_mn == -1) || (sec == -1) || (frame == -1)) {
					if (log.isDebugEnabled()) {
						showDebug("Timecode not valid, reinit all");
					}
					this.timecodeString = null;
					this.hour = -1;
					this.validationCounter = 0;
				} else if (this.timecodeString == null) {
					if (log.isDebugEnabled()) {
						showDebug("timecodeString == null");
					}
					if (this.hour == -1) {
						if (log.isDebugEnabled()) {
							showDebug("hour == -1");
						}
						this.hour = _hour;
						this.mn = _mn;
					} else {
						if (log.isDebugEnabled()) {
							showDebug("hour != -1");
						}
						if ((this.hour == _hour) && (this.mn == _mn)) {
							if (log.isDebugEnabled()) {
								showDebug("hour == _hour && mn == _mn");
							}
							// Frame 1 stores hour and minute, frames 2 to 4 count, and frame 5 builds the
							// string.
							if (this.validationCounter == TIMECODE_VALIDATION) {
								if (log.isDebugEnabled()) {
									showDebug("validationCounter == TIMECODE_VALIDATION");
								}
								this.timecodeString = buildTC(_hour, _mn, sec, frame);
							} else {
								if (log.isDebugEnabled()) {
									showDebug("ELSE OF validationCounter == TIMECODE_VALIDATION");
								}
								this.validationCounter += 1;
							}
						} else {
							if (log.isDebugEnabled()) {
								showDebug("ELSE OF hour == _hour && mn == _mn");
							}
							this.hour = _hour;
							this.mn = _mn;
							this.validationCounter = 0;
						}
					}
				} else {
					if (log.isDebugEnabled()) {
						showDebug("timecodeString != null");
					}
					// Once displayed, each valid frame replaces the string without rechecking the
					// hour and minute.
					this.timecodeString = buildTC(_hour, _mn, sec, frame);
				}
			} else if (this.dataNullCounter == DATA_NULL_MAX) {
				this.timecodeString = null;
				this.hour = -1;
				this.validationCounter = 0;
			} else {
				if (log.isDebugEnabled()) {
					showDebug(new StringBuffer().append("DATA NULL ").append(this.dataNullCounter).toString());
				}
				this.dataNullCounter += 1;
			}
		}
		// The overlay shows each frame's value; nothing else repaints it.
		repaint();
	}

	private void showDebug(String msg) {
		log.debug(msg);
	}

	/**
	 * Zero-pads each field to two digits. For example, (1, 2, 3, 4) gives "01:02:03:04".
	 */
	private AttributedString buildTC(int h, int m, int s, int f) {
		StringBuffer sb = new StringBuffer();
		if (h < 10) {
			sb.append(0);
		}
		sb.append(h);
		sb.append(":");

		if (m < 10) {
			sb.append(0);
		}
		sb.append(m);
		sb.append(":");

		if (s < 10) {
			sb.append(0);
		}
		sb.append(s);
		sb.append(":");

		if (f < 10) {
			sb.append(0);
		}
		sb.append(f);

		return new AttributedString(sb.toString(), this.textMapAttributes);
	}

	// Decodes a two-digit BCD value; returns -1 if a digit exceeds its limit.
	private static int getBCD(int x, int maxLeft, int maxRight) {
		int left = x >> 4 & 0xF;
		if (left > maxLeft) {
			return -1;
		}

		int right = x & 0xF;
		if (right > maxRight) {
			return -1;
		}

		// Example: 0x59 gives 59, and 0x5A returns -1 because 10 is above the 9 limit.
		return left * 10 + right;
	}

	/**
	 * Accepts 00 to 23. For example, 0x19 gives 19 and 0x23 gives 23, while 0x24 and 0x30 return
	 * -1.
	 */
	private static int getBCD_Hour(int x) {
		int left = x >> 4 & 0xF;
		if (left > 2) {
			return -1;
		}

		int right = x & 0xF;
		if (((left < 2) && (right > 9)) || ((left == 2) && (right > 3))) {
			return -1;
		}

		return left * 10 + right;
	}
}
