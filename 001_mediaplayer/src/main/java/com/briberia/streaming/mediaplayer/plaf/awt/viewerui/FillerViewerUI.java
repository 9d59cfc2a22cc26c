/*
 * A transparent panel holding one empty, centered label that fills the viewer area; it meets
 * ViewerUI only by storing the model and renderer it receives and clearing them on dispose.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.media.renderer.VideoRenderer;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This comp simply fills the whole viewer.
 * <p>
 */
public class FillerViewerUI extends
        JPanel implements
        ViewerUI {
	private static final long serialVersionUID = -2861472182125363136L;
	
	ViewerModel parent;
    VideoRenderer jmfRenderer;

    private JLabel jLabel1;

    /**
     * Constructs a new <code>FillerViewerUI</code>
     */
    public FillerViewerUI() {
        initComponents();
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        jLabel1 = new JLabel();

        this.setLayout(new BorderLayout());

        setBackground(new java.awt.Color(255, 0, 102));
        // A non-opaque Swing component does not paint its background, so whatever lies beneath
        // shows through.
        setOpaque(false);
        jLabel1.setBackground(java.awt.Color.red);
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        add(jLabel1,
            BorderLayout.CENTER);

    }//GEN-END:initComponents

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        // After this, getViewerModelParent returns null.
        this.parent = null;
        this.jmfRenderer = null;
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(ViewerModel viewerModel, VideoRenderer videoRenderer) {
        this.parent = viewerModel;
        this.jmfRenderer = videoRenderer;
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(ViewerModel viewerModel, Component comp) {
        // The component overload stores only the model and leaves any earlier renderer in place.
        this.parent = viewerModel;
    }

    /**
     * {@inheritDoc}
     */
    public ViewerModel getViewerModelParent() {
        return this.parent;
    }

}
