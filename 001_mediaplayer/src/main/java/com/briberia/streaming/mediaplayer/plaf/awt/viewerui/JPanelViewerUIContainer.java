/*
 * Lays out viewer UIs inside a GridBagLayout content panel held by a borderless scroll pane. The
 * constrained add translates SimpleGridLayoutConstraints into GridBagConstraints, then applies the
 * Width, Height and Background properties of each viewer's own model. A BorderViewerUI is never
 * added itself; it only sets the content panel's border. Mouse listeners are attached to the
 * content panel, and the scroll bars can be forced hidden.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.SimpleGridLayoutConstraints;
import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;
import com.briberia.streaming.mediaplayer.core.ViewerUIContainer;
import com.briberia.streaming.mediaplayer.core.viewermodel.ViewerParam;
import com.briberia.streaming.mediaplayer.plaf.awt.util.ParamUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.MouseListener;

import javax.media.renderer.VideoRenderer;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 
 * Default implementation of <code>ViewerUIContainer</code> based on JPanel
 * <p>
 */
public class JPanelViewerUIContainer extends
        JPanel implements
        ViewerUIContainer,
        ViewerParam {
	private static final long serialVersionUID = -8783117775016962517L;
	
	ViewerModel parent;

    // PRIVATE FIELDS ----------------------------
    private JPanel jPanelContent;
    private JScrollPane jScrollPane1;

    /**
     * Constructs a new <code>JPanelViewerUIContainer</code>
     */
    public JPanelViewerUIContainer() {
        initComponents();
    }
    /**
     * Listeners are registered on the inner content panel rather than this panel, so they receive
     * events from the area where viewers are placed.
     */
    public void addMouseListener(MouseListener l){
    	jPanelContent.addMouseListener(l);
    }
    public void removeMouseListener(MouseListener l){
    	jPanelContent.removeMouseListener(l);
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        jScrollPane1 = new JScrollPane();
        jPanelContent = new JPanel();

        this.setLayout(new java.awt.BorderLayout());
        jScrollPane1.setBorder(null);
        jPanelContent.setLayout(new java.awt.GridBagLayout());
        jPanelContent.setBackground(java.awt.Color.DARK_GRAY);
        jScrollPane1.setViewportView(jPanelContent);

        this.add(jScrollPane1,
                 java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

    /**
     * true forces both scroll bars to never show; false lets them appear as needed.
     */
    public void setAlwaysHideScrollBars(boolean hide) {
        if (hide) {
            jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        } else {
            jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void add(ViewerUI viewerUI) {
        // Viewers that are not JComponents are ignored, and a JComponent is added without grid
        // constraints.
        if (viewerUI instanceof JComponent) {
            jPanelContent.add((JComponent) viewerUI);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void add(ViewerUI viewerUI, Object constraints) {
        JComponent jComp = null;
        
        //check if ViewerUI is of the instance BorderViewerUI
        if (viewerUI instanceof BorderViewerUI)
        {
        	// The border viewer itself is not added; its border replaces the content panel's
        	// border, and the last such call wins.
        	BorderViewerUI bUI = (BorderViewerUI)viewerUI;
        	jPanelContent.setBorder(bUI.getBorder());
        	return;
        }

        
        
        if (viewerUI instanceof JComponent)
            jComp = (JComponent) viewerUI;

        // With any other constraint type, the component is not added to the panel, but the size
        // and background steps below still run on it.
        if (constraints instanceof SimpleGridLayoutConstraints) {
            SimpleGridLayoutConstraints sglc = (SimpleGridLayoutConstraints) constraints;
            GridBagConstraints gbc = new GridBagConstraints();

            gbc.gridx = sglc.gridx;
            gbc.gridy = sglc.gridy;

            gbc.gridwidth = sglc.gridwidth;
            gbc.gridheight = sglc.gridheight;

            gbc.fill = sglc.fill;
            gbc.anchor = sglc.anchor;

            // Nonzero width and height (for example 320 by 240) fix the preferred size and leave
            // both weights at 0, so the cell gets no extra space. Otherwise the weights are
            // copied, so the cell can grow.
            if (sglc.width != 0 && sglc.height != 0) {
                if (jComp != null)
                    jComp.setPreferredSize(new java.awt.Dimension(sglc.width,
                                                                  sglc.height));
            } else {
                gbc.weightx = sglc.weightx;
                gbc.weighty = sglc.weighty;
            }

            jPanelContent.add((JComponent) viewerUI,
                              gbc);
        }

        if (jComp != null) {
            // Properties come from the viewer's own model, not this container's parent field.
            ViewerModel parent = viewerUI.getViewerModelParent();
            String tmp;

            Dimension dim = jComp.getPreferredSize();

            // Width and Height override the preferred size separately: Width "640" on a 320x240
            // component gives 640x240. Unparsable values are ignored.
            if ((tmp = parent.getProperty("Width")) != null) {
                try {
                    dim.width = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                }
            }

            if ((tmp = parent.getProperty("Height")) != null) {
                try {
                    dim.height = Integer.parseInt(tmp);
                } catch (NumberFormatException e) {
                }
            }

            jComp.setPreferredSize(dim);

            if ((tmp = parent.getProperty("Background")) != null) {
                jComp.setBackground(ParamUtils.parseColorCode(tmp));
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        // Only the model reference is dropped; viewers already added stay in the content panel.
        this.parent = null;
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(ViewerModel viewerModel, VideoRenderer videoRenderer) {
        this.parent = viewerModel;
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(ViewerModel viewerModel, Component comp) {
        this.parent = viewerModel;
    }

    /**
     * {@inheritDoc}
     */
    public ViewerModel getViewerModelParent() {
        return this.parent;
    }

}
