package com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Calendar;

/**
 * This draws the XDS data.
 * 
 */

public class XDSPainter extends com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi.AbstractPainter {
	/**
	 * Labels are padded to 14 characters. They line up with xdsData by XDS type - 1: type 1 is
	 * "VChip Rating", type 13 is "Elapsed Time".
	 */
	private final static String[] DESC = {
		"VChip Rating: ",
		"   Time Date: ",
		"     Network: ",
		"     Station: ",
		"     Program: ",
		"    Timezone: ",
		" Description: ",
		"      Length: ",
		"        Type: ",
		"        Name: ",
		"     Channel: ",
		"        TSID: ",
		"Elapsed Time: ",
	};
	
	/**
	 * The XDS values to be drawn, indexed by XDS type - 1. An entry is null until a value is received.
	 */
	private Object[] xdsData = new Object[13];
	
	/**
	 * the constructor to set the owner
	 * @param owner the owner of this component
	 */

	public XDSPainter (VBIDisplayUI owner) {
		super(owner);
	}

	/**
	 * Set the type that is passed in same as the XDS type, 0x2, etc.
	 * @param type the type that is to be set.
	 */

	public synchronized void setType(int type) {
		// Types ≤ 0 are ignored. Synchronized with the loop in paintXDS so a row does not change
		// mid-paint.
		if (type > 0) {
			xdsData[type-1] = owner.aVBIProcessor.getXDSParameter(type);
		}
	}
	
	/** 
	 * Actually do the painting to the given grapics object.
	 * @param g The Graphics object to paint to.
	 */

	public void paint(Graphics g) {
		paintXDS(g);
	}
	
	public void paintXDS(Graphics g) {
		Dimension size = owner.getSize();
		if (!currSize.equals(size)) {
			currSize.setSize(size);
		}
		
		if (owner.getCurrentFont() == null) {
			findBestFitFontSize(g);
		}
				
		int pos;
		// Labels are right-aligned so their ends meet at base, where values start. For example,
		// currTextWidth 8 gives 14 * 8 + 10 = 122.
		int base = DESC[0].length() * currTextWidth + 10;
		// Loop through the XDS data and display the current XDS string if not null
		synchronized(this) {
			for (int i = 0; i < 13; i++) {
				// Rows start five text lines down.
				pos = i + 5; // offset from the top of the text.
				Object obj = xdsData[i];
				String text = DESC[i];
				int w = getLength((Graphics2D)g, text);
				if (w == -1) {
					w = 30;  // fallback width when the length can't be measured
				}	
				drawText(g, base-w, pos, Color.WHITE, text);

				// Labels always show; a value appears once its type has been received. A Calendar
				// is shown through Date.toString.
				if (obj != null) {
					if (obj instanceof Calendar) {
						text = ((Calendar)obj).getTime().toString();
					}
					else {
						text = obj.toString();
					}
					drawText(g, base, pos, Color.WHITE, text);
				}
			}
		}
	}

	/** Close everything */
	public void dispose() {
		super.dispose();
	}
}
