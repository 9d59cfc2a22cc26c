/*
 * A Swing panel that drives a vector-scope control taken from a viewer model. It sets the zoom
 * region, magnification, position, amplitude option, and trace and graticule intensity, and sends
 * a tracking line to a remote-access object. setTarget must run before the panel joins a visible
 * hierarchy, because it picks the control objects out of the model. When the panel is added to an
 * ancestor, it enables its widgets, syncs them from the control, registers its listener on the
 * remote object and queries it. Button and joystick handlers write straight to the control and
 * repaint the target. Removal from the ancestor drops every reference, so setTarget is needed
 * again before the panel is reused.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;
import com.briberia.streaming.mediaplayer.core.control.DigitalScopeRAI;
import com.briberia.streaming.mediaplayer.core.control.DigitalScopeRAUL;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickEvent;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickListener;
import com.briberia.streaming.tools.media.controls.MTDigitalScopeVectorScopeControl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A UI that controls a <code>MTDigitalScopeVectorScopeControl</code>.
 */
public class DigitalVectorScopeControlUI extends JPanel {
	
	private static final long serialVersionUID = 310;
    /**
     * The <code>Component</code> to be controlled by this
     * <code>DigitalVectorScopeControlUI</code>.
     */
    private Component _target;
    
    /**
     * The <code>MTDigitalScopeVectorScopeControl</code> controlled by this <code>DigitalVectorScopeControlUI</code>.
     */
    private MTDigitalScopeVectorScopeControl _Control;
    
    /**
     * A <code>DigitalScopeRAI</code>, to control remote device.
     */
    private DigitalScopeRAI _ScopeRAI;
    
    /**
     * Listener for <code>DigitalScopeRAI</code>.
     */
    private MyDigitalScopeRAUL myScopeRAUL = new MyDigitalScopeRAUL();
    
    /**
     * These widgets are all created in initComponents. The zoom, magnification and amplitude
     * toggles each sit in one of bgZoom, bgMag and bgAmpl, so selecting one button deselects the
     * others in its group.
     */
    private JoystickButton jbIllumGrat;
    private JToggleButton jtbZoomSel0;
    private JToggleButton jtbAmpl0;
    private JPanel jPanel4;
    private JToggleButton jtbMag1;
    private JLabel lblLine;
    private JLabel lblPos;
    private JoystickButton jbPos;
    private JPanel jPanel3;
    private JToggleButton jtbMag0;
    private JToggleButton jtbZoomSel2;
    private JLabel lblHMag2;
    private JToggleButton jtbZoomSel5;
    private JPanel jPanel2;
    private JPanel jPanel5;
    private ButtonGroup bgMag;
    private JoystickButton jbMag;
    private JLabel lblIllumGrat;
    private JToggleButton jtbZoomSel4;
    private JPanel jPanel7;
    private JLabel lblZoom1;
    private ButtonGroup bgZoom;
    private JLabel lblIllumination;
    private JToggleButton jtbZoomSel3;
    private JPanel jPanel1;
    private JPanel jPanel6;
    private JLabel lblIllumTrace;
    private JToggleButton jtbAmpl1;
    private JoystickButton jbIllumTrace;
    private JLabel lblSource;
    private JToggleButton jtbZoomSel1;
    /**
     * Shows the remote tracking line. It is disabled and shows "..." until the remote object
     * reports a line through updateLine.
     */
    private JTextField tfLine;
    private JPanel jPanel9;
    private JLabel lblMag;
    private JButton btnPosReset;
    /**
     * Never placed in any panel and has no action listener. It exists only as the bgMag choice
     * meaning "neither 1x nor 5x", selected by updateMagOptions and by the magnification joystick
     * on arming.
     */
    private JToggleButton jtbMag2;
    private ButtonGroup bgAmpl;

    /** Creates a new instance of <code>DigitalVectorScopeControlUI</code> */
    public DigitalVectorScopeControlUI() {
	// Must follow initComponents, because the joystick setup attaches listeners to JoystickButton
	// fields that initComponents creates; in the other order those fields would still be null.
	initComponents();
	initJoystickButtons();
    }

    /**
     * Sets the receiver attached to the viewerUI.
     * @param viewerUI the <code>ViewerUI</code> that can be controlled by this <code>DigitalVectorScopeControlUI</code>
     */
    public void setTarget(ViewerUI viewerUI) {
        // Only a ViewerUI that is also an AWT Component becomes the repaint target. Otherwise
        // _target keeps its old value, null on a fresh panel, and formAncestorAdded then leaves
        // every widget disabled.
        if(viewerUI instanceof java.awt.Component) {
 	    _target = (java.awt.Component) viewerUI;
        }
	// A null viewerUI or a null model parent throws NullPointerException here.
	ViewerModel vm = viewerUI.getViewerModelParent();
	Object[] ctrls  = vm.getControls();
	// With no controls array, _Control and _ScopeRAI keep whatever they held before.
	if(ctrls == null)
	    return;

	// Every element is checked, so if several match a type, the last one found wins.
	for(int i=0; i<ctrls.length; i++) {
	    if(ctrls[i] instanceof MTDigitalScopeVectorScopeControl) {
		_Control = (MTDigitalScopeVectorScopeControl)ctrls[i];
	    }
	    else if(ctrls[i] instanceof DigitalScopeRAI) {
		_ScopeRAI = (DigitalScopeRAI)ctrls[i];
		// Only a remote object with active access is kept. Because the field is overwritten first,
		// a later inactive one also discards an active one found earlier.
		if(!_ScopeRAI.isAccessActive()) {
		    _ScopeRAI = null;
		}
	    }
	}
    }

    /**
     * Builds three bordered columns in row 0 of this panel: zoom at gridx 0, magnification,
     * position and amplitude at gridx 1, and source and intensity at gridx 3. The numeric AWT
     * constants are fill 1 BOTH, 2 HORIZONTAL, 3 VERTICAL; anchor 11 NORTH, 17 WEST, 18 NORTHWEST;
     * gridwidth or gridheight 0 REMAINDER; and Font style 1 BOLD, 0 PLAIN.
     */
    private void initComponents() {
        bgMag = new ButtonGroup();
        bgAmpl = new ButtonGroup();
        bgZoom = new ButtonGroup();
        jtbMag2 = new JToggleButton();
        jPanel5 = new JPanel();
        jPanel6 = new JPanel();
        lblZoom1 = new JLabel();
        jPanel1 = new JPanel();
        jtbZoomSel0 = new JToggleButton();
        jtbZoomSel1 = new JToggleButton();
        jtbZoomSel3 = new JToggleButton();
        jtbZoomSel2 = new JToggleButton();
        jtbZoomSel4 = new JToggleButton();
        jtbZoomSel5 = new JToggleButton();
        jPanel2 = new JPanel();
        jPanel7 = new JPanel();
        lblMag = new JLabel();
        lblPos = new JLabel();
        btnPosReset = new JButton();
        jtbMag0 = new JToggleButton();
        jtbMag1 = new JToggleButton();
        jbMag = new JoystickButton();
        jbPos = new JoystickButton();
        lblHMag2 = new JLabel();
        jPanel9 = new JPanel();
        jtbAmpl0 = new JToggleButton();
        jtbAmpl1 = new JToggleButton();
        jPanel3 = new JPanel();
        lblSource = new JLabel();
        lblLine = new JLabel();
        tfLine = new JTextField();
        lblIllumTrace = new JLabel();
        lblIllumGrat = new JLabel();
        lblIllumination = new JLabel();
        jPanel4 = new JPanel();
        jbIllumTrace = new JoystickButton();
        jbIllumGrat = new JoystickButton();

        jtbMag2.setFont(new Font("Arial", 1, 10));
        // This selection lasts only until jtbMag0 is set selected in the same group further down,
        // which deselects it, so "1x" shows at start.
        jtbMag2.setSelected(true);
        jtbMag2.setText("V");
        bgMag.add(jtbMag2);
        jtbMag2.setMargin(new Insets(0, 0, 0, 0));

        setLayout(new GridBagLayout());

        // Ties the panel's life to its place in the hierarchy: being added syncs the widgets from
        // the control, and being removed releases the control and the remote listener.
        addAncestorListener(new AncestorListener() {
            public void ancestorMoved(AncestorEvent evt) {}
            public void ancestorAdded(AncestorEvent evt) {
                formAncestorAdded(evt);
            }
            public void ancestorRemoved(AncestorEvent evt) {
                formAncestorRemoved(evt);
            }
        });

        jPanel5.setLayout(new GridBagLayout());

        jPanel5.setBorder(BorderFactory.createEtchedBorder());
        jPanel6.setLayout(new GridBagLayout());

        jPanel6.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));
        lblZoom1.setFont(new Font("Arial", 1, 10));
        lblZoom1.setText("Zoom");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        // Gridwidth REMAINDER puts the label alone on its row, with NORTHWEST anchoring and
        // horizontal fill.
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 18;
        gridBagConstraints1.insets = new Insets(0, 3, 0, 3);
        jPanel6.add(lblZoom1, gridBagConstraints1);
        // Buttons fill this 3 by 2 grid in the order they are added, giving rows Full/Cntr, Q2/Q1,
        // Q3/Q4. Q2 is jtbZoomSel3 (option 3) and sits left of Q1, jtbZoomSel2 (option 2), so
        // option numbers follow the field suffix, not the grid position.
        jPanel1.setLayout(new GridLayout(3, 2));

        jtbZoomSel0.setFont(new Font("Arial", 1, 10));
        jtbZoomSel0.setSelected(true);
        jtbZoomSel0.setText("Full");
        bgZoom.add(jtbZoomSel0);
        jtbZoomSel0.setMargin(new Insets(0, 0, 0, 0));
        // Each zoom button forwards to zoomOptionChanged, which tells the buttons apart by event
        // source.
        jtbZoomSel0.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbZoomSel0ActionPerformed(evt);
            }
        });
        jPanel1.add(jtbZoomSel0);
        jtbZoomSel1.setFont(new Font("Arial", 1, 10));
        jtbZoomSel1.setText("Cntr");
        bgZoom.add(jtbZoomSel1);
        jtbZoomSel1.setMargin(new Insets(0, 0, 0, 0));
        jtbZoomSel1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbZoomSel1ActionPerformed(evt);
            }
        });
        jPanel1.add(jtbZoomSel1);
        jtbZoomSel3.setFont(new Font("Arial", 1, 10));
        jtbZoomSel3.setText("Q2");
        bgZoom.add(jtbZoomSel3);
        jtbZoomSel3.setMargin(new Insets(0, 0, 0, 0));
        jtbZoomSel3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbZoomSel3ActionPerformed(evt);
            }
        });
        jPanel1.add(jtbZoomSel3);
        jtbZoomSel2.setFont(new Font("Arial", 1, 10));
        jtbZoomSel2.setText("Q1");
        bgZoom.add(jtbZoomSel2);
        jtbZoomSel2.setMargin(new Insets(0, 0, 0, 0));
        jtbZoomSel2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbZoomSel2ActionPerformed(evt);
            }
        });
        jPanel1.add(jtbZoomSel2);
        jtbZoomSel4.setFont(new Font("Arial", 1, 10));
        jtbZoomSel4.setText("Q3");
        bgZoom.add(jtbZoomSel4);
        jtbZoomSel4.setMargin(new Insets(0, 0, 0, 0));
        jtbZoomSel4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbZoomSel4ActionPerformed(evt);
            }
        });
        jPanel1.add(jtbZoomSel4);
        jtbZoomSel5.setFont(new Font("Arial", 1, 10));
        jtbZoomSel5.setText("Q4");
        bgZoom.add(jtbZoomSel5);
        jtbZoomSel5.setMargin(new Insets(0, 0, 0, 0));
        jtbZoomSel5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbZoomSel5ActionPerformed(evt);
            }
        });
        jPanel1.add(jtbZoomSel5);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.gridheight = 0;
        gridBagConstraints1.fill = 2;
        // The button grid goes below the "Zoom" label at gridy 1 and takes the remaining width and
        // height.
        jPanel6.add(jPanel1, gridBagConstraints1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.gridheight = 0;
        gridBagConstraints1.fill = 2;
        // NORTH anchoring with weighty 1 keeps the column's content at the top when the columns in
        // row 0 differ in height.
        gridBagConstraints1.anchor = 11;
        gridBagConstraints1.weighty = 1.0;
        jPanel5.add(jPanel6, gridBagConstraints1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = 1;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 2);
        // Fill BOTH lets each bordered column stretch to the common row height; the right inset of
        // 2 separates it from the next column.
        add(jPanel5, gridBagConstraints1);
        jPanel2.setLayout(new GridBagLayout());

        jPanel2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), new EmptyBorder(new Insets(2, 2, 2, 2))));
        jPanel7.setLayout(new GridBagLayout());

        lblMag.setFont(new Font("Arial", 1, 10));
        lblMag.setText("Mag");
        // jPanel7 rows: 0 "Mag" label; 1 the 1x and 5x toggles plus the mag joystick; 2 "Pos"; 3
        // the position joystick and Reset; 4 "Ampl"; 5 the amplitude toggles.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.insets = new Insets(0, 3, 0, 3);
        jPanel7.add(lblMag, gridBagConstraints1);
        lblPos.setFont(new Font("Arial", 1, 10));
        lblPos.setText("Pos");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.insets = new Insets(0, 3, 0, 3);
        jPanel7.add(lblPos, gridBagConstraints1);
        btnPosReset.setFont(new Font("Arial", 1, 10));
        btnPosReset.setText("Reset");
        btnPosReset.setMargin(new Insets(0, 0, 0, 0));
        btnPosReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPosResetActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.anchor = 17;
        // Reset spans two cells from gridx 1, beside the position joystick, and is anchored WEST
        // (17).
        jPanel7.add(btnPosReset, gridBagConstraints1);
        jtbMag0.setFont(new Font("Arial", 1, 10));
        jtbMag0.setSelected(true);
        jtbMag0.setText("1x");
        bgMag.add(jtbMag0);
        jtbMag0.setMargin(new Insets(0, 0, 0, 0));
        jtbMag0.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbMag0ActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        jPanel7.add(jtbMag0, gridBagConstraints1);
        jtbMag1.setFont(new Font("Arial", 1, 10));
        jtbMag1.setText("5x");
        bgMag.add(jtbMag1);
        jtbMag1.setMargin(new Insets(0, 0, 0, 0));
        jtbMag1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbMag1ActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        jPanel7.add(jtbMag1, gridBagConstraints1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = 3;
        jPanel7.add(jbMag, gridBagConstraints1);
        jbPos.setIconType(2);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.fill = 3;
        jPanel7.add(jbPos, gridBagConstraints1);
        lblHMag2.setFont(new Font("Arial", 1, 10));
        lblHMag2.setText("Ampl");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.insets = new Insets(0, 3, 0, 3);
        jPanel7.add(lblHMag2, gridBagConstraints1);
        // A GridLayout of one row and any number of columns, so the two amplitude toggles share
        // the width equally.
        jPanel9.setLayout(new GridLayout(1, 0));
        jtbAmpl0.setFont(new Font("Arial", 1, 10));
        jtbAmpl0.setSelected(true);
        jtbAmpl0.setText("75");
        bgAmpl.add(jtbAmpl0);
        jtbAmpl0.setMargin(new Insets(0, 0, 0, 0));
        jtbAmpl0.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbAmpl0ActionPerformed(evt);
            }
        });
        jPanel9.add(jtbAmpl0);
        jtbAmpl1.setFont(new Font("Arial", 1, 10));
        jtbAmpl1.setText("100");
        bgAmpl.add(jtbAmpl1);
        jtbAmpl1.setMargin(new Insets(0, 0, 0, 0));
        jtbAmpl1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbAmpl1ActionPerformed(evt);
            }
        });
        jPanel9.add(jtbAmpl1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.gridwidth = 0;
        jPanel7.add(jPanel9, gridBagConstraints1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.gridheight = 0;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 11;
        gridBagConstraints1.weighty = 1.0;
        jPanel2.add(jPanel7, gridBagConstraints1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = 1;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 2);
        add(jPanel2, gridBagConstraints1);
        jPanel3.setLayout(new GridBagLayout());

        jPanel3.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), new EmptyBorder(new Insets(2, 2, 2, 2))));
        lblSource.setFont(new Font("Arial", 1, 11));
        lblSource.setHorizontalAlignment(0);
        lblSource.setText("Source");
        // jPanel3 rows: 0 "Source"; 1 the line label and text field; 2 jPanel4; 3 "Intensity"; 4
        // the trace joystick and label; 5 the graticule joystick and label.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 5);
        jPanel3.add(lblSource, gridBagConstraints1);
        lblLine.setFont(new Font("Arial", 1, 10));
        lblLine.setText("Line");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.anchor = 17;
        gridBagConstraints1.insets = new Insets(0, 1, 0, 2);
        jPanel3.add(lblLine, gridBagConstraints1);
        tfLine.setFont(new Font("Arial", 0, 10));
        // The placeholder remains only until updateVCPcontrol replaces it with "..."; that happens
        // when the panel is added with both a target and a control set.
        tfLine.setText("####");
        tfLine.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tfLineActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = 2;
        jPanel3.add(tfLine, gridBagConstraints1);
        lblIllumTrace.setFont(new Font("Arial", 1, 10));
        lblIllumTrace.setText("Trace");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.anchor = 17;
        jPanel3.add(lblIllumTrace, gridBagConstraints1);
        lblIllumGrat.setFont(new Font("Arial", 1, 10));
        lblIllumGrat.setText("Graticule");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.anchor = 17;
        jPanel3.add(lblIllumGrat, gridBagConstraints1);
        lblIllumination.setFont(new Font("Arial", 1, 11));
        lblIllumination.setHorizontalAlignment(0);
        lblIllumination.setText("Intensity");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = 2;
        jPanel3.add(lblIllumination, gridBagConstraints1);
        // Nothing is ever added to jPanel4; it just occupies row 2 between the line field and the
        // intensity heading.
        jPanel4.setLayout(new GridLayout(1, 0));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = 2;
        jPanel3.add(jPanel4, gridBagConstraints1);
        jbIllumTrace.setIconType(1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        jPanel3.add(jbIllumTrace, gridBagConstraints1);
        jbIllumGrat.setIconType(1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 5;
        jPanel3.add(jbIllumGrat, gridBagConstraints1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = 1;
        add(jPanel3, gridBagConstraints1);

    }

    private void formAncestorAdded(AncestorEvent evt) {
        // The remote object is not required here: with a target and a control the panel works, and
        // the line field simply stays disabled.
        if(_target != null && _Control != null) {
            setChildrenEnabled(this, true);
            updateDisplay();
        } else {
            setChildrenEnabled(this, false);
        }
    }

    private void formAncestorRemoved(AncestorEvent evt) {
        // Clearing these means later events on a removed panel hit the null checks instead of
        // driving the old control. The remote listener is unregistered so the remote object stops
        // calling back into this panel.
        _target = null;
        _Control = null;
        if(_ScopeRAI != null) {
            _ScopeRAI.removeUpdateListener(myScopeRAUL);
            _ScopeRAI = null;
        }
    }

    /**
     * The per-button handlers below only forward; the shared methods find out which widget fired
     * by comparing the event source.
     */
    private void tfLineActionPerformed(ActionEvent evt) {
        lineChanged(evt);
    }

    private void jtbAmpl1ActionPerformed(ActionEvent evt) {
        amplChanged(evt);
    }

    private void jtbAmpl0ActionPerformed(ActionEvent evt) {
        amplChanged(evt);
    }

    private void btnPosResetActionPerformed(ActionEvent evt) {
        posChanged(evt);
    }

    private void jtbMag1ActionPerformed(ActionEvent evt) {
        magChanged(evt);
    }

    private void jtbMag0ActionPerformed(ActionEvent evt) {
        magChanged(evt);
    }

    private void jtbZoomSel5ActionPerformed(ActionEvent evt) {
        zoomOptionChanged(evt);
    }

    private void jtbZoomSel4ActionPerformed(ActionEvent evt) {
        zoomOptionChanged(evt);
    }

    private void jtbZoomSel2ActionPerformed(ActionEvent evt) {
        zoomOptionChanged(evt);
    }

    private void jtbZoomSel3ActionPerformed(ActionEvent evt) {
        zoomOptionChanged(evt);
    }

    private void jtbZoomSel1ActionPerformed(ActionEvent evt) {
        zoomOptionChanged(evt);
    }

    private void jtbZoomSel0ActionPerformed(ActionEvent evt) {
        zoomOptionChanged(evt);
    }

    /**
     * Enables or disables the container and, recursively, all of its children.
     * @param container the container to update
     * @param b <code>true</code> to enable, <code>false</code> to disable
     */
    private void setChildrenEnabled(Container container, boolean b) {
        // Every Swing widget is itself a Container, so the recursion reaches labels and buttons
        // nested in the sub-panels. The else branch is taken only for plain AWT components.
        if(container == null) {
            return;
        }
        container.setEnabled(b);
        Component[] comps = container.getComponents();
        for(int i=0; i<comps.length; i++) {
            if(comps[i] instanceof Container) {
                setChildrenEnabled((Container)comps[i], b);
            } else {
                comps[i].setEnabled(b);
            }
        }
    }

    /**
     * Updates this <code>DigitalVectorScopeControlUI</code>.
     */
    private void updateDisplay() {
        // JToggleButton.setSelected fires no ActionEvent, so syncing the toggles here does not
        // write values back into the control. The remote query runs last.
        updateZoomOption();
        updateMagOptions();
        updateAmplOption();
        updateVCPcontrol();
    }
    
    /**
     * Init <code>JoystickButton</code>s.
     */
    private void initJoystickButtons() {
	initMagJoystickButton();
	initPosJoystickButton();
	initIntensityJoystickButtons();
    }

    private void updateZoomOption() {
	if(_Control == null)
	    return;

	// An option outside 0 to 5 leaves the zoom selection unchanged. For example, 3 selects
	// jtbZoomSel3, the button labelled "Q2".
	switch(_Control.getZoomOption()) {
	case 0:
	    jtbZoomSel0.setSelected(true);
	    break;
	case 1:
	    jtbZoomSel1.setSelected(true);
	    break;
	case 2:
	    jtbZoomSel2.setSelected(true);
	    break;
	case 3:
	    jtbZoomSel3.setSelected(true);
	    break;
	case 4:
	    jtbZoomSel4.setSelected(true);
	    break;
	case 5:
	    jtbZoomSel5.setSelected(true);
	    break;
	}
    }

    private void updateMagOptions() {
	if(_Control == null)
	    return;

	// Exact comparison: a factor of 1.0 selects "1x" and 5.0 selects "5x". Anything else, such as
	// 1.5 left by the joystick, selects the hidden jtbMag2, so neither visible toggle appears
	// pressed.
	double m = _Control.getMag();
	if(m == 1.0) {
	    jtbMag0.setSelected(true);
	} else if(m == 5.0) {
	    jtbMag1.setSelected(true);
	} else {
	    jtbMag2.setSelected(true);
	}
    }
    
    private void updateAmplOption() {
	if(_Control == null)
	    return;

	// Option 0 selects "75" and 1 selects "100"; any other value leaves the previous selection.
	switch(_Control.getAmplOption()) {
	case 0:
	    jtbAmpl0.setSelected(true);
	    break;
	case 1:
	    jtbAmpl1.setSelected(true);
	    break;
	default:
	    break;
	}
    }

    public void updateVCPcontrol() {
	// The line field is reset to a disabled "..." first and comes back only when the remote object
	// answers through updateLine. With no remote object it stays disabled.
	deactivateRcpControl();
        if(_ScopeRAI != null) {
	    _ScopeRAI.addUpdateListener(myScopeRAUL);
	    // Asks the remote object to report its current values; the answers come back through
	    // myScopeRAUL.
	    _ScopeRAI.queryAll();
        }

    }

    /**
     * Also run from deviceClosed on the event thread, so a closed device leaves the field showing
     * "..." and disabled.
     */
    private void deactivateRcpControl() {
	lblLine.setEnabled(false);
	tfLine.setText("...");
	tfLine.setEnabled(false);
    }
    
    /**
     * Pressing Enter in the field sends the text as an integer; for example "120" calls
     * setLine(120).
     */
    private void lineChanged(ActionEvent evt) {
        if(_ScopeRAI == null)
            return;

        JComponent jComp = (JComponent) evt.getSource();
        if(jComp == tfLine) {
            String tmp = tfLine.getText();
            // Integer.parseInt does no trimming, so " 120", an empty string or letters throw here.
            // The text is then ignored and left in the field as typed.
            try {
                _ScopeRAI.setLine(Integer.parseInt(tmp));
            } catch(NumberFormatException e) {}
        }
    }
    
    /**
     * Changes the zoom option of the <code>MTDigitalScopeVectorScopeControl</code>.
     * @param evt <code>ActionEvent</code>
     */
    protected void zoomOptionChanged(final ActionEvent evt) {
	// With no control the click only changes the toggle selection and nothing is sent or
	// repainted.
	if(_Control == null) {
	    return;
	}

	// The cast needs a JComponent source; every registered source is a JToggleButton.
	final JComponent jComp = (JComponent) evt.getSource();
	if (jComp == jtbZoomSel0) {
            _Control.setZoomOption(0);
        } else if(jComp == jtbZoomSel1) {
	    _Control.setZoomOption(1);
        } else if(jComp == jtbZoomSel2) {
	    _Control.setZoomOption(2);
        } else if(jComp == jtbZoomSel3) {
	    _Control.setZoomOption(3);
        } else if(jComp == jtbZoomSel4) {
	    _Control.setZoomOption(4);
        } else if(jComp == jtbZoomSel5) {
	    _Control.setZoomOption(5);
       }
	// The repaint lets the viewer redraw with the new setting. It also happens for a source that
	// matches no button.
	if(_target != null) {
	    _target.repaint();
	}
    }
    
    /**
     * Changes the magnification of the <code>MTDigitalScopeVectorScopeControl</code>.
     * @param evt <code>ActionEvent</code>
     */
    protected void magChanged(final ActionEvent evt) {
	if(_Control == null) {
	    return;
	}

	final JComponent jComp = (JComponent) evt.getSource();
	// Only the 1x and 5x toggles are handled; jtbMag2 never fires here because it has no listener.
	if (jComp == jtbMag0) {
	    _Control.setMag(1.0);
        } else if(jComp == jtbMag1) {
	    _Control.setMag(5.0);
       }
	if(_target != null) {
	    _target.repaint();
	}
    }
    
    /**
     * Resets the position of the <code>MTDigitalScopeVectorScopeControl</code>.
     * @param evt <code>ActionEvent</code>
     */
    protected void posChanged(final ActionEvent evt) {
	if(_Control == null) {
	    return;
	}

	final JComponent jComp = (JComponent) evt.getSource();
	// Any other source resets nothing but still repaints.
	if (jComp == btnPosReset) {
	    _Control.resetPos();
        }
	if(_target != null) {
	    _target.repaint();
	}
    }
    
    /**
     * Changes the amplitude of the <code>MTDigitalScopeVectorScopeControl</code>.
     * @param evt <code>ActionEvent</code>
     */
    protected void amplChanged(final ActionEvent evt) {
	if(_Control == null) {
	    return;
	}

	final JComponent jComp = (JComponent) evt.getSource();
	// Option 0 belongs to the "75" toggle and 1 to the "100" toggle.
	if (jComp == jtbAmpl0) {
	    _Control.setAmplOption(0);
        } else if(jComp == jtbAmpl1) {
	    _Control.setAmplOption(1);
       }
	if(_target != null) {
	    _target.repaint();
	}
    }

    /**
     * Inits <code>jbMag</code>.
     */
    private void initMagJoystickButton() {
        // A drag scales the magnification relative to its value when the drag began. Arming
        // records that value and selects jtbMag2, because the result will usually be neither 1x
        // nor 5x.
        jbMag.addJoystickListener(new JoystickListener() {
            private double origMagFactor;
            private double finalMagFactor;
            
            public void joystickMoved(final JoystickEvent event) {
                if(_Control == null) {
                    return;
                }
                
                int newValue = ((int[])event.getNewValue())[0];
                // Element 0 of the joystick value is a percentage change from the start. From 1.0,
                // a value of 50 gives 1.0 × 1.5 = 1.5, and -100 gives 0.
                finalMagFactor = origMagFactor * (newValue / 100.0 + 1.0);
                // Values of -100 or less would give zero or a negative factor, so the floor of
                // 0.01 applies. For example, -150 from 1.0 gives -0.5, which becomes 0.01.
                if(finalMagFactor < 0.01) {
                    finalMagFactor = 0.01;
                }
                _Control.setMag(finalMagFactor);
                if(_target != null) {
                    _target.repaint();
                }
            }
            
            public void joystickArmed(final JoystickEvent event) {
                if(_Control == null) {
                    return;
                }
                
                jtbMag2.setSelected(true);
                origMagFactor = _Control.getMag();
                finalMagFactor = origMagFactor;
            }
            
            public void joystickDisarmed(final JoystickEvent event) {
                if(_Control == null) {
                    return;
                }
                
                // This applies the factor from the last joystickMoved call, or the armed factor if
                // there was none, again; nothing new is computed on release.
                _Control.setMag(finalMagFactor);
                if(_target != null) {
                    _target.repaint();
                }
            }
        });
    }

    /**
     * Inits <code>jbPos</code>.
     */
    private void initPosJoystickButton() {
        // Both arrays live as long as the listener and are reused for every drag; arming refreshes
        // them from the control.
        jbPos.addJoystickListener(new JoystickListener() {
            private double[] origPos = new double[2];
            private double[] finalPos = new double[2];
            
            public void joystickMoved(final JoystickEvent event) {
                if(_Control == null) {
                    return;
                }
                
                int[] newValue = (int[])event.getNewValue();
                // Modifier bit 2 locks movement to the horizontal axis, bit 1 to the vertical axis
                if((event.getModifiers() & 2) != 0) {
                    finalPos[0] = origPos[0] + (double)newValue[0];
                    finalPos[1] = origPos[1];
                } else if((event.getModifiers() & 1) != 0) {
                    finalPos[0] = origPos[0];
                    finalPos[1] = origPos[1] + (double)newValue[1];
                } else {
                    // Offsets are added to the position held at arming, not to the previous move.
                    // With origin (10, -4) and value (3, 5), no modifier gives (13, 1), bit 2
                    // gives (13, -4) and bit 1 gives (10, 1). If both bits are set, bit 2 wins
                    // because it is tested first.
                    finalPos[0] = origPos[0] + (double)newValue[0];
                    finalPos[1] = origPos[1] + (double)newValue[1];
                }
                _Control.setPos(finalPos[0], finalPos[1]);
                if(_target != null) {
                    _target.repaint();
                }
            }
            
            public void joystickArmed(final JoystickEvent event) {
                if(_Control == null) {
                    return;
                }
                
                // getPos writes the current position into origPos, which is then copied into
                // finalPos, so a release without any move reapplies the start point.
                _Control.getPos(origPos);
                finalPos[0] = origPos[0];
                finalPos[1] = origPos[1];
            }
            
            public void joystickDisarmed(final JoystickEvent event) {
                if(_Control == null) {
                    return;
                }
                
                // This reapplies the position from the last joystickMoved call, or the armed
                // position if there was none.
                _Control.setPos(finalPos[0], finalPos[1]);
                if(_target != null) {
                    _target.repaint();
                }
            }
        });
    }

    /**
     * Inits <code>jbIllumTrace</code> and <code>jbIllumGrat</code>.
     */
    private void initIntensityJoystickButtons() {
	// Both intensity joysticks use element 1 of the value and subtract it, so a negative value
	// raises intensity. Results are clamped to 0..1 around the level recorded at arming, and
	// releasing applies nothing further.
	jbIllumTrace.addJoystickListener(new JoystickListener() {
		private static final float INTENSITY_STEP = 0.02f;
		private float origIntensity;

		public void joystickMoved(final JoystickEvent event) {
		    int newValue = ((int[])event.getNewValue())[1];
		    // Trace steps are 0.02 per unit. From 0.5, a value of -10 gives 0.7, while 30 gives
		    // -0.1, which is clamped to 0.
		    float newIntensity = origIntensity - newValue * INTENSITY_STEP;
		    if(newIntensity < 0) {
			newIntensity = 0;
		    } else if(newIntensity > 1) {
			newIntensity = 1;
		    }
		    _Control.setTraceIntensity(newIntensity);
		    if(_target != null) {
			_target.repaint();
		    }
		}

		public void joystickArmed(final JoystickEvent event) {
		    origIntensity = _Control.getTraceIntensity();
		}

		public void joystickDisarmed(final JoystickEvent event) {
		}
	    });

        // Same scheme as the trace joystick with half the step. From 0.5, a value of -20 gives
        // 0.7, while 60 gives -0.1, which is clamped to 0.
        jbIllumGrat.addJoystickListener(new JoystickListener() {
		private static final float INTENSITY_STEP = 0.01f;
		private float origIntensity;

		public void joystickMoved(final JoystickEvent event) {
		    int newValue = ((int[])event.getNewValue())[1];
		    float newIntensity = origIntensity - newValue * INTENSITY_STEP;
		    if(newIntensity < 0) {
			newIntensity = 0;
		    } else if(newIntensity > 1) {
			newIntensity = 1;
		    }
		    _Control.setGraticuleIntensity(newIntensity);
		    if(_target != null) {
			_target.repaint();
		    }
		}

		public void joystickArmed(final JoystickEvent event) {
		    origIntensity = _Control.getGraticuleIntensity();
		}

		public void joystickDisarmed(final JoystickEvent event) {
		}
	    });
    }

    /**
     * Listener to the <code>DigitalScopeRAI</code> events to refresh GUI.
     */
    class MyDigitalScopeRAUL implements DigitalScopeRAUL {
	/**
	 * Each widget change here runs inside invokeLater, so it happens on the event dispatch thread
	 * whichever thread the remote object calls from.
	 */
	public void deviceClosed() {
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			deactivateRcpControl();
		    }
		});
	}

	/**
	 * Opening changes nothing here; the line field is re-enabled only when updateLine reports a
	 * value.
	 */
	public void deviceOpened() {
	}

	/**
	 * Updates the line.
	 * @param line An integer representing the tracking line.
	 */
	public void updateLine(final int line) {
	    // The line parameter is final so the Runnable can capture it; the label and field are
	    // re-enabled together with the new text.
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
                        lblLine.setEnabled(true);
		        tfLine.setEnabled(true);
			tfLine.setText(String.valueOf(line));
		    }
		});
	}

	/**
	 * Rate reports are not shown by this panel.
	 */
	public void updateRate(int rate) {
	}
    }
}
