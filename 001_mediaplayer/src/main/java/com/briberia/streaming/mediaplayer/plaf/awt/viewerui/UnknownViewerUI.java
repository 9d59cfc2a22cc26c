/*
 * A placeholder viewer panel: a centered, initially empty label in a BorderLayout whose tooltip
 * names the viewer type the layout definition asked for, read from the model's "OrigViewerType"
 * property. Either initialize overload stores the model and sets that tooltip, but only the
 * renderer overload keeps the renderer. dispose clears both references, so getViewerModelParent
 * returns null before initialize and after dispose.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.media.renderer.VideoRenderer;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UnknownViewerUI extends JPanel
		implements ViewerUI {

	private static final long serialVersionUID = 6900369821170580087L;

	private JLabel jLabel1;

	ViewerModel parent;
	VideoRenderer jmfRenderer;

	public UnknownViewerUI() {
		initComponents();
	}

	private void initComponents() {
		this.jLabel1 = new JLabel();

		setLayout(new BorderLayout());

		setBackground(new Color(255, 0, 102));
		// With opaque set to false, Swing does not fill the pink background set above.
		setOpaque(false);

		this.jLabel1.setBackground(Color.red);
		// Alignment 0 is SwingConstants.CENTER.
		this.jLabel1.setHorizontalAlignment(0);
		add(this.jLabel1, "Center");
	}

	public void dispose() {
		this.parent = null;
		this.jmfRenderer = null;
	}

	public void initialize(ViewerModel parent, VideoRenderer jmfRenderer) {
		this.parent = parent;
		this.jmfRenderer = jmfRenderer;

		// Reads the model's property here, so a null parent throws NullPointerException.
		this.jLabel1.setToolTipText(
				new StringBuffer().append("Unknown Viewer \"")
						.append(parent.getProperty("OrigViewerType"))
						.append("\" in the layout definition").toString());
	}

	/**
	 * The component argument is not stored or used.
	 */
	public void initialize(ViewerModel parent, Component cmp) {
		this.parent = parent;

		this.jLabel1.setToolTipText(
				new StringBuffer().append("Unknown Viewer \"")
						.append(parent.getProperty("OrigViewerType"))
						.append("\" in the layout definition").toString());
	}

	public ViewerModel getViewerModelParent() {
		return this.parent;
	}
}
