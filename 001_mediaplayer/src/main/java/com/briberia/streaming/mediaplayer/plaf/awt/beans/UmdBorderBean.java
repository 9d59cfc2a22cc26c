package com.briberia.streaming.mediaplayer.plaf.awt.beans;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.Serializable;

import javax.swing.border.AbstractBorder;

/**
 * Paints a trapezoid tab with a filled inside, two-pixel slanted left and right edges, and a
 * one-pixel bottom line. Any colour left unset falls back to the matching default constant.
 */
public class UmdBorderBean extends AbstractBorder implements Serializable{
	private static final long serialVersionUID = -3529943094462574292L;
	
	protected Color insideColor;
	protected Color bottomColor;
	protected Color leftColor;
	protected Color rightColor;
	protected Insets borderInsets;
	
	public static final Color defaultInsideColor = Color.black;
	public static final Color defaultBottomColor = new Color(125,125,125);
	public static final Color defaultLeftColor = new Color(90, 90, 90);
	public static final Color defaultRightColor = defaultLeftColor;
	
	public UmdBorderBean(){
		super();
	}
	
	/**
	 * @param borderInsets The border insets to set.
	 */
	public void setBorderInsets(Insets borderInsets) {
		this.borderInsets = borderInsets;
	}
	
	/**
	 * @return Returns the borderInsets. Default is "new Insets(0,5,2,5)".
	 */
	public Insets getBorderInsets(Component c) {
		// If no insets are set, a fresh Insets is returned on each call. Otherwise the stored
		// object itself is returned, so changing it changes this border.
		return (borderInsets != null ? borderInsets : new Insets(0,5,2,5));
	}
	
	/**
	 * Reinitialize the insets parameter with this Border's current Insets. 
	 * @param c the Component for which this border insets value applies
	 * @param insets the Insets object to be reinitialized
	 * @return reinitialized insets object
	 */
	public Insets getBorderInsets(Component c, Insets insets) {
		Insets ins = getBorderInsets(c);
		if(insets != null){
			insets.top = ins.top;
			insets.left = ins.left;
			insets.right = ins.right;
			insets.bottom = ins.bottom;
		}
		// If insets is null, null is returned, unlike the one-argument form.
		return insets;
	}
	
	/**
	 * Returns true always
	 */
	public boolean isBorderOpaque() {
		return true;
	}
	
	public Color getInsideColor() { return (insideColor != null ? insideColor : defaultInsideColor); }
	public Color getBottomColor() { return (bottomColor != null ? bottomColor : defaultBottomColor); }
	public Color getLeftColor() { return(leftColor != null ? leftColor : defaultLeftColor); }
	public Color getRightColor() { return(rightColor != null ? rightColor : defaultRightColor); }
	
	public void setInsideColor(Color color) { insideColor = color; }
	public void setBottomColor(Color color) { bottomColor = color; }
	public void setLeftColor(Color color) { leftColor = color; }
	public void setRightColor(Color color) { rightColor = color; }
	
	/**
	 * Paints the border for the specified component
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		int sideLengthY = h ;
		// The slant length is the height clamped with the lower bound checked first. For example,
		// w=100 and h=40 give 25, and h=2 gives 3.
		if(sideLengthY < 3) sideLengthY = 3;
		else if(sideLengthY > w/4) sideLengthY = w/4;
		// With w=100 and a slant of 25, the inside polygon is x {1,22,78,98} and y {0,23,23,0}.
		int[] insideXpoints = {1, sideLengthY-3, w-sideLengthY+3, w-2};
		int[] insideYpoints = {0, sideLengthY-2, sideLengthY-2,0};
		int nbPoints = 4;
		// Drawing uses coordinates relative to the border origin. Translating back at the end
		// leaves the caller's Graphics where it was.
		g.translate(x, y);
		// draw inside
		g.setColor(getInsideColor());
		g.fillPolygon(insideXpoints, insideYpoints, nbPoints);
		// draw left edge
		g.setColor(getLeftColor());
		g.drawLine(0, 0, sideLengthY-3, sideLengthY-3);
		g.drawLine(1, 0, sideLengthY-2, sideLengthY-3);
		// draw right edge
		g.setColor(getRightColor());
		g.drawLine(w-sideLengthY+4, sideLengthY-3, w-1, 0);
		g.drawLine(w-sideLengthY+3, sideLengthY-3, w-2, 0);
		// draw the bottom
		g.setColor(getBottomColor());
		g.drawLine(sideLengthY-3, sideLengthY-3, w-sideLengthY+3, sideLengthY-3);
		g.translate(-x, -y);
	}
}
