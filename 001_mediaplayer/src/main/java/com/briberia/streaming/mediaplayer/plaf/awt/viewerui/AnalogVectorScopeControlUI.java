/*
 * Builds a Swing panel for an analog vector scope view and connects its toggle buttons, text field
 * and joystick buttons to two control objects taken from the viewer model. setTarget picks those
 * objects and the component to repaint. When the panel gains a shown ancestor, it either enables
 * its children and copies the control's zoom, magnification, amplitude and setup values into the
 * toggles, or disables everything if the target or the control is missing. User actions flow the
 * other way: each handler checks which button fired, writes the matching value to the control and
 * repaints the target. Line and field selection go through _ScopeRAI, whose callbacks re-enable
 * and fill those widgets on the event dispatch thread; losing the ancestor drops every reference.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;
import com.briberia.streaming.mediaplayer.core.control.AnalogScopeRAI;
import com.briberia.streaming.mediaplayer.core.control.AnalogScopeRAUL;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickEvent;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickListener;
import com.briberia.streaming.tools.media.controls.MTAnalogScopeVectorScopeControl;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Lays out four bordered sections in one GridBagLayout row: zoom at column 0, magnification,
 * position and rotation at column 1, amplitude and setup at column 2, and source line, field and
 * intensity at column 3.
 */
public class AnalogVectorScopeControlUI extends JPanel
{

    /**
     * Fixed value, so serialized forms of this JPanel subclass stay compatible across recompiles.
     */
    private static final long serialVersionUID = 310L;

    /**
     * Component repainted after each change; it stays unchanged when the ViewerUI passed to
     * setTarget is not a Component, and while it is null changes are still applied but nothing is
     * repainted.
     */
    private Component _target;

    /**
     * Receives zoom, magnification, amplitude, setup, position, rotation and intensity changes and
     * supplies the values updateDisplay shows; the zoom, magnification, amplitude, setup, position
     * and rotation handlers return early while it is null.
     */
    private MTAnalogScopeVectorScopeControl _Control;
    /**
     * Source of line and field values; setTarget keeps it only when isAccessActive returned true,
     * so a null here leaves the line field and the Even/Odd buttons disabled after updateDisplay.
     */
    private AnalogScopeRAI _ScopeRAI;
    
    /**
     * A single listener object for the panel's lifetime, so the instance passed to
     * addUpdateListener in updateVCPcontrol is the same one removeUpdateListener gets when the
     * ancestor is removed.
     */
    private MyAnalogScopeRAUL myScopeRAUL= new MyAnalogScopeRAUL();
    
    /**
     * Mirrors _ScopeRAI callbacks into the line field and the field toggles; each callback that
     * touches a widget queues the work with invokeLater, so Swing components change only on the
     * event dispatch thread.
     */
    class MyAnalogScopeRAUL implements AnalogScopeRAUL{

        /**
         * Deferring through invokeLater also runs the deactivation after any line or field updates
         * already queued, because queued runnables execute in order.
         */
        public void deviceClosed() {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // deactivate RCP control
                    deactivateRcpControl();
                }
            });
        }

        /**
         * No widget changes here; the line and field controls come back only when updateLine and
         * updateField deliver values.
         */
        public void deviceOpened() {

        }

        /**
         * Enables both field toggles and selects one of them. A value of 0 selects Even, and any
         * other value, such as 1 or 2, selects Odd. Because both buttons share bgField, selecting
         * one clears the other.
         */
        public void updateField(int field) {
            // Copied into a final local so the anonymous Runnable can capture it.
            final int _field=field;
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // activate RCP control
                    jtbField0.setEnabled(true);
                    jtbField1.setEnabled(true);
                    if (_field == 0) {
                        jtbField0.setSelected(true);
                    } else {
                        jtbField1.setSelected(true);
                    }
                }
            });
        }

        /**
         * Enables the line label and field and shows the reported number; for example, 21 becomes
         * the text "21", replacing the "..." placeholder written by deactivateRcpControl.
         */
        public void updateLine(int line) {
            final int _line=line;
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    lblLine.setEnabled(true);
                    tfLine.setEnabled(true);
                    tfLine.setText(String.valueOf(_line));
                }
            });
            
        }

        /**
         * Rate reports are accepted but change nothing in this panel.
         */
        public void updateRate(int rate) {
            
        }
        
    }
    

    // Variables declaration - do not modify
    private JoystickButton jbIllumGrat;
    private javax.swing.JToggleButton jtbZoomSel0;
    private javax.swing.JButton btnRotReset;
    private javax.swing.JToggleButton jtbAmpl0;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JToggleButton jtbMag1;
    private javax.swing.JLabel lblLine;
    private javax.swing.JLabel lblPos;
    private JoystickButton jbPos;
    private javax.swing.JToggleButton jtbSetup1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JToggleButton jtbMag0;
    private javax.swing.JToggleButton jtbZoomSel2;
    private javax.swing.JToggleButton jtbField1;
    private javax.swing.JLabel lblHMag2;
    /**
     * Each ButtonGroup makes its toggles mutually exclusive: selecting one member deselects the
     * others in that group.
     */
    private javax.swing.ButtonGroup bgField;
    private javax.swing.JToggleButton jtbField0;
    private javax.swing.JToggleButton jtbSetup0;
    private javax.swing.JToggleButton jtbZoomSel5;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel5;
    private javax.swing.ButtonGroup bgMag;
    /**
     * Each joystick button applies a drag relative to the value read when it was armed, not
     * relative to the previous move.
     */
    private JoystickButton jbMag;
    private JoystickButton jbRot;
    private javax.swing.JLabel lblIllumGrat;
    private javax.swing.JToggleButton jtbZoomSel4;
    private javax.swing.JPanel jPanel8;
    private javax.swing.ButtonGroup bgSetup;
    private javax.swing.JLabel lblHMag1;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JLabel lblZoom1;
    private javax.swing.ButtonGroup bgZoom;
    private javax.swing.JToggleButton jtbZoomSel3;
    private javax.swing.JLabel lblIllumination;
    private javax.swing.JLabel lblPos1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JLabel lblIllumTrace;
    private javax.swing.JToggleButton jtbAmpl1;
    private JoystickButton jbIllumTrace;
    private javax.swing.JLabel lblSource;
    private javax.swing.JToggleButton jtbZoomSel1;
    /**
     * Editable line number; pressing Enter fires tfLineActionPerformed. Its text also shows
     * status: "####" before any update and "..." while the line controls are deactivated.
     */
    private javax.swing.JTextField tfLine;
    private javax.swing.JLabel lblMag;
    private javax.swing.JButton btnPosReset;
    /**
     * Third member of bgMag, labelled V; it is grouped but never added to any panel, so selecting
     * it leaves both visible 1x and 5x buttons unselected to signal a factor other than 1 or 5.
     */
    private javax.swing.JToggleButton jtbMag2;
    private javax.swing.ButtonGroup bgAmpl;
    // End of variables declaration

    /** Creates new Form AnalogVectorScopeControlUI */
    public AnalogVectorScopeControlUI()
    {
        // The widgets must exist first, because initJoystickButtons attaches listeners to jbMag,
        // jbPos, jbRot and the two intensity buttons created here.
        initComponents();
        initJoystickButtons();
    }

    /**
     * Must run before the panel is shown, because formAncestorAdded reads _target and _Control to
     * decide whether to enable the panel; after the ancestor is removed those fields are null
     * again and this has to be called anew.
     */
    public void setTarget( ViewerUI viewerUI)
    {
        // A viewer that is not a Component leaves _target as it was rather than clearing it.
        if( viewerUI instanceof Component)
            _target= (Component) viewerUI;
        // Neither viewerUI nor its viewer model is null-checked, so a null in either place ends in
        // a NullPointerException here or on the next line.
        ViewerModel vm= viewerUI.getViewerModelParent();
        Object[] ctrls= vm.getControls();

        // With no controls, _Control and _ScopeRAI keep whatever values they already held.
        if( ctrls== null)
            return;

        // When several entries match the same type, the last one wins because each match
        // overwrites the field; a field with no match in this pass is not reset.
        for( int i=0; i<ctrls.length; i++)
        {
            if( ctrls[i] instanceof MTAnalogScopeVectorScopeControl)
            {
                _Control= (MTAnalogScopeVectorScopeControl) ctrls[i];
            }
            else if( ctrls[i] instanceof AnalogScopeRAI)
            {
                _ScopeRAI= (AnalogScopeRAI) ctrls[i];
                // An inactive access object is discarded right away, even if an earlier entry had
                // set an active one, and the line and field widgets then stay disabled once the
                // panel is shown.
                if (!_ScopeRAI.isAccessActive())
                    _ScopeRAI = null;
            }
        }
    }


    /**
     * Creates every widget, puts the toggles into their button groups, sets the initial selections
     * and places the four bordered sub-panels; each action is routed to a one-line handler that
     * forwards to a shared *Changed method.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        bgMag = new javax.swing.ButtonGroup();
        bgAmpl = new javax.swing.ButtonGroup();
        bgField = new javax.swing.ButtonGroup();
        bgZoom = new javax.swing.ButtonGroup();
        bgSetup = new javax.swing.ButtonGroup();
        jtbMag2 = new javax.swing.JToggleButton();
        jPanel2 = new javax.swing.JPanel();
        lblMag = new javax.swing.JLabel();
        lblPos = new javax.swing.JLabel();
        btnPosReset = new javax.swing.JButton();
        jtbMag0 = new javax.swing.JToggleButton();
        jtbMag1 = new javax.swing.JToggleButton();
        lblPos1 = new javax.swing.JLabel();
        btnRotReset = new javax.swing.JButton();
        jbMag = new com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton();
        jbPos = new com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton();
        jbRot = new com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton();
        jPanel3 = new javax.swing.JPanel();
        lblSource = new javax.swing.JLabel();
        lblLine = new javax.swing.JLabel();
        tfLine = new javax.swing.JTextField();
        lblIllumTrace = new javax.swing.JLabel();
        lblIllumGrat = new javax.swing.JLabel();
        lblIllumination = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        jtbField0 = new javax.swing.JToggleButton();
        jtbField1 = new javax.swing.JToggleButton();
        jbIllumTrace = new com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton();
        jbIllumGrat = new com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton();
        jPanel5 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        lblZoom1 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jtbZoomSel0 = new javax.swing.JToggleButton();
        jtbZoomSel1 = new javax.swing.JToggleButton();
        jtbZoomSel3 = new javax.swing.JToggleButton();
        jtbZoomSel2 = new javax.swing.JToggleButton();
        jtbZoomSel4 = new javax.swing.JToggleButton();
        jtbZoomSel5 = new javax.swing.JToggleButton();
        jPanel7 = new javax.swing.JPanel();
        jPanel8 = new javax.swing.JPanel();
        lblHMag1 = new javax.swing.JLabel();
        jtbAmpl0 = new javax.swing.JToggleButton();
        jtbAmpl1 = new javax.swing.JToggleButton();
        lblHMag2 = new javax.swing.JLabel();
        jtbSetup0 = new javax.swing.JToggleButton();
        jtbSetup1 = new javax.swing.JToggleButton();

        jtbMag2.setFont(new java.awt.Font("Arial", 1, 10));
        // Added to bgMag before any other magnification button while selected, so it becomes the
        // group's first selection.
        jtbMag2.setSelected(true);
        jtbMag2.setText("V");
        bgMag.add(jtbMag2);
        jtbMag2.setMargin(new java.awt.Insets(0, 0, 0, 0));

        // The four sections sit in one row of this layout at gridx 0 to 3; fill BOTH lets each
        // stretch to the row height.
        setLayout(new java.awt.GridBagLayout());

        // AncestorListener also reports ancestorAdded when an ancestor becomes visible and
        // ancestorRemoved when one is hidden, so hiding a containing window clears the references
        // too; the panel then comes back disabled unless setTarget runs again.
        addAncestorListener(new javax.swing.event.AncestorListener()
        {
            public void ancestorMoved(javax.swing.event.AncestorEvent evt)
            {
            }

            public void ancestorAdded(javax.swing.event.AncestorEvent evt)
            {
                formAncestorAdded(evt);
            }

            public void ancestorRemoved(javax.swing.event.AncestorEvent evt)
            {
                formAncestorRemoved(evt);
            }
        });

        // jPanel2 rows: 0 Mag label, 1 the 1x and 5x toggles with jbMag in column 2, 2 Pos label,
        // 3 jbPos with its Reset button, 4 Rotation label, 5 jbRot with its Reset button.
        jPanel2.setLayout(new java.awt.GridBagLayout());

        // Etched outline with 2 pixels of padding inside; jPanel3 and jPanel7 use the same border,
        // while jPanel5 has only the etched part and gets its padding from the inner jPanel6.
        jPanel2.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createEtchedBorder(),
                new javax.swing.border.EmptyBorder(new java.awt.Insets(2, 2, 2, 2))));
        lblMag.setFont(new java.awt.Font("Arial", 1, 10));
        lblMag.setText("Mag");
        // gridx and gridy default to RELATIVE, so this first label lands in row 0, column 0.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 3, 0, 3);
        jPanel2.add(lblMag, gridBagConstraints1);

        lblPos.setFont(new java.awt.Font("Arial", 1, 10));
        lblPos.setText("Pos");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 3, 0, 3);
        jPanel2.add(lblPos, gridBagConstraints1);

        btnPosReset.setFont(new java.awt.Font("Arial", 1, 10));
        btnPosReset.setText("Reset");
        btnPosReset.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Reset goes through posChanged to _Control.resetPos, followed by a repaint of _target.
        btnPosReset.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnPosResetActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(btnPosReset, gridBagConstraints1);

        jtbMag0.setFont(new java.awt.Font("Arial", 1, 10));
        jtbMag0.setSelected(true);
        jtbMag0.setText("1x");
        // Because jtbMag2 already holds the group's selection, ButtonGroup.add clears this
        // button's selected state, so 1x starts unselected until updateMagOptions runs.
        bgMag.add(jtbMag0);
        jtbMag0.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jtbMag0.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbMag0ActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        jPanel2.add(jtbMag0, gridBagConstraints1);

        jtbMag1.setFont(new java.awt.Font("Arial", 1, 10));
        jtbMag1.setText("5x");
        bgMag.add(jtbMag1);
        jtbMag1.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jtbMag1.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbMag1ActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        jPanel2.add(jtbMag1, gridBagConstraints1);

        lblPos1.setFont(new java.awt.Font("Arial", 1, 10));
        lblPos1.setText("Rotation");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 3, 0, 3);
        jPanel2.add(lblPos1, gridBagConstraints1);

        btnRotReset.setFont(new java.awt.Font("Arial", 1, 10));
        btnRotReset.setText("Reset");
        btnRotReset.setMargin(new java.awt.Insets(0, 0, 0, 0));
        btnRotReset.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnRotResetActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(btnRotReset, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
        jPanel2.add(jbMag, gridBagConstraints1);

        // jbPos spans both axes of its event values, unlike jbMag and jbRot, which use only the
        // first.
        jbPos.setIconType(2);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
        jPanel2.add(jbPos, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
        jPanel2.add(jbRot, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 2);
        // Column 1 of the outer row; the 2-pixel right inset separates it from the amplitude
        // section.
        add(jPanel2, gridBagConstraints1);

        // jPanel3 rows: Source heading, Line label with tfLine, the Even/Odd pair, Intensity
        // heading, then the trace and graticule joysticks beside their labels.
        jPanel3.setLayout(new java.awt.GridBagLayout());

        jPanel3.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createEtchedBorder(),
                new javax.swing.border.EmptyBorder(new java.awt.Insets(2, 2, 2, 2))));
        lblSource.setFont(new java.awt.Font("Arial", 1, 11));
        lblSource.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblSource.setText("Source");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 5);
        jPanel3.add(lblSource, gridBagConstraints1);

        lblLine.setFont(new java.awt.Font("Arial", 1, 10));
        lblLine.setText("Line");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 1, 0, 2);
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel3.add(lblLine, gridBagConstraints1);

        tfLine.setFont(new java.awt.Font("Arial", 0, 10));
        // Placeholder shown before the first line update; lineChanged ignores it because it does
        // not parse as an integer.
        tfLine.setText("####");
        tfLine.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                tfLineActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel3.add(tfLine, gridBagConstraints1);

        lblIllumTrace.setFont(new java.awt.Font("Arial", 1, 10));
        lblIllumTrace.setText("Trace");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel3.add(lblIllumTrace, gridBagConstraints1);

        lblIllumGrat.setFont(new java.awt.Font("Arial", 1, 10));
        lblIllumGrat.setText("Graticule");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel3.add(lblIllumGrat, gridBagConstraints1);

        lblIllumination.setFont(new java.awt.Font("Arial", 1, 11));
        lblIllumination.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblIllumination.setText("Intensity");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel3.add(lblIllumination, gridBagConstraints1);

        // GridLayout(1, 0) puts Even and Odd side by side at equal width in a single row.
        jPanel4.setLayout(new java.awt.GridLayout(1, 0));

        jtbField0.setFont(new java.awt.Font("Arial", 1, 10));
        jtbField0.setSelected(true);
        jtbField0.setText("Even");
        bgField.add(jtbField0);
        jtbField0.setMargin(new java.awt.Insets(0, 2, 0, 2));
        jtbField0.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbField0ActionPerformed(evt);
            }
        });

        jPanel4.add(jtbField0);

        jtbField1.setFont(new java.awt.Font("Arial", 1, 10));
        jtbField1.setText("Odd");
        bgField.add(jtbField1);
        jtbField1.setMargin(new java.awt.Insets(0, 2, 0, 2));
        jtbField1.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbField1ActionPerformed(evt);
            }
        });

        jPanel4.add(jtbField1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel3.add(jPanel4, gridBagConstraints1);

        jbIllumTrace.setIconType(1);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        jPanel3.add(jbIllumTrace, gridBagConstraints1);

        jbIllumGrat.setIconType(1);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 5;
        jPanel3.add(jbIllumGrat, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        add(jPanel3, gridBagConstraints1);

        jPanel5.setLayout(new java.awt.GridBagLayout());

        jPanel5.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel6.setLayout(new java.awt.GridBagLayout());

        jPanel6.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(2, 2, 2, 2)));
        lblZoom1.setFont(new java.awt.Font("Arial", 1, 10));
        lblZoom1.setText("Zoom");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 3, 0, 3);
        jPanel6.add(lblZoom1, gridBagConstraints1);

        // GridLayout(3, 2) fills row by row, so the order of the adds below gives Full|Cntr,
        // Q2|Q1, Q3|Q4; grid position therefore differs from the jtbZoomSel index, for example
        // jtbZoomSel3 (Q2) sits at the left of the middle row.
        jPanel1.setLayout(new java.awt.GridLayout(3, 2));

        jtbZoomSel0.setFont(new java.awt.Font("Arial", 1, 10));
        jtbZoomSel0.setSelected(true);
        jtbZoomSel0.setText("Full");
        bgZoom.add(jtbZoomSel0);
        jtbZoomSel0.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jtbZoomSel0.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbZoomSel0ActionPerformed(evt);
            }
        });

        jPanel1.add(jtbZoomSel0);

        jtbZoomSel1.setFont(new java.awt.Font("Arial", 1, 10));
        jtbZoomSel1.setText("Cntr");
        bgZoom.add(jtbZoomSel1);
        jtbZoomSel1.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jtbZoomSel1.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbZoomSel1ActionPerformed(evt);
            }
        });

        jPanel1.add(jtbZoomSel1);

        // Added before jtbZoomSel2 so that Q2 takes the left cell of the middle row.
        jtbZoomSel3.setFont(new java.awt.Font("Arial", 1, 10));
        jtbZoomSel3.setText("Q2");
        bgZoom.add(jtbZoomSel3);
        jtbZoomSel3.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jtbZoomSel3.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbZoomSel3ActionPerformed(evt);
            }
        });

        jPanel1.add(jtbZoomSel3);

        jtbZoomSel2.setFont(new java.awt.Font("Arial", 1, 10));
        jtbZoomSel2.setText("Q1");
        bgZoom.add(jtbZoomSel2);
        jtbZoomSel2.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jtbZoomSel2.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbZoomSel2ActionPerformed(evt);
            }
        });

        jPanel1.add(jtbZoomSel2);

        jtbZoomSel4.setFont(new java.awt.Font("Arial", 1, 10));
        jtbZoomSel4.setText("Q3");
        bgZoom.add(jtbZoomSel4);
        jtbZoomSel4.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jtbZoomSel4.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbZoomSel4ActionPerformed(evt);
            }
        });

        jPanel1.add(jtbZoomSel4);

        jtbZoomSel5.setFont(new java.awt.Font("Arial", 1, 10));
        jtbZoomSel5.setText("Q4");
        bgZoom.add(jtbZoomSel5);
        jtbZoomSel5.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jtbZoomSel5.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbZoomSel5ActionPerformed(evt);
            }
        });

        jPanel1.add(jtbZoomSel5);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel6.add(jPanel1, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
        // weighty 1.0 with anchor NORTH keeps the zoom block at the top when the outer row is
        // taller than the block.
        gridBagConstraints1.weighty = 1.0;
        jPanel5.add(jPanel6, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 2);
        // gridx 0 makes the zoom section the leftmost of the four.
        add(jPanel5, gridBagConstraints1);

        jPanel7.setLayout(new java.awt.GridBagLayout());

        jPanel7.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createEtchedBorder(),
                new javax.swing.border.EmptyBorder(new java.awt.Insets(2, 2, 2, 2))));
        jPanel8.setLayout(new java.awt.GridBagLayout());

        lblHMag1.setFont(new java.awt.Font("Arial", 1, 10));
        lblHMag1.setText("Ampl");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 3, 0, 3);
        jPanel8.add(lblHMag1, gridBagConstraints1);

        jtbAmpl0.setFont(new java.awt.Font("Arial", 1, 10));
        jtbAmpl0.setSelected(true);
        // Button 75 stands for amplitude option 0 and button 100 for option 1, as amplChanged and
        // updateAmplOption map them.
        jtbAmpl0.setText("75");
        bgAmpl.add(jtbAmpl0);
        jtbAmpl0.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jtbAmpl0.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbAmpl0ActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        // The EAST anchor here and the WEST anchor on the 100 button pull the pair toward each
        // other in the middle of jPanel8.
        jPanel8.add(jtbAmpl0, gridBagConstraints1);

        jtbAmpl1.setFont(new java.awt.Font("Arial", 1, 10));
        jtbAmpl1.setText("100");
        bgAmpl.add(jtbAmpl1);
        jtbAmpl1.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jtbAmpl1.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbAmpl1ActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel8.add(jtbAmpl1, gridBagConstraints1);

        lblHMag2.setFont(new java.awt.Font("Arial", 1, 10));
        lblHMag2.setText("Setup");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 2, 0, 2);
        jPanel8.add(lblHMag2, gridBagConstraints1);

        jtbSetup0.setFont(new java.awt.Font("Arial", 1, 10));
        jtbSetup0.setSelected(true);
        // Yes stands for setup option 0 and Non for option 1.
        jtbSetup0.setText("Yes");
        bgSetup.add(jtbSetup0);
        jtbSetup0.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jtbSetup0.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbSetup0ActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        jPanel8.add(jtbSetup0, gridBagConstraints1);

        jtbSetup1.setFont(new java.awt.Font("Arial", 1, 10));
        jtbSetup1.setText("Non");
        bgSetup.add(jtbSetup1);
        jtbSetup1.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jtbSetup1.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jtbSetup1ActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanel8.add(jtbSetup1, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints1.weighty = 1.0;
        jPanel7.add(jPanel8, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 2);
        // Column 2 of the outer row, between the magnification section and the source section.
        add(jPanel7, gridBagConstraints1);

    }//GEN-END:initComponents

    /**
     * Each handler from here to formAncestorRemoved forwards to one shared method per setting, and
     * that method tells the buttons apart by evt.getSource(); this lets pairs such as jtbField0
     * and jtbField1 share fieldChanged.
     */
    private void tfLineActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_tfLineActionPerformed
    {//GEN-HEADEREND:event_tfLineActionPerformed
        lineChanged( evt);
    }//GEN-LAST:event_tfLineActionPerformed

    private void jtbField1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbField1ActionPerformed
    {//GEN-HEADEREND:event_jtbField1ActionPerformed
        fieldChanged( evt);
    }//GEN-LAST:event_jtbField1ActionPerformed

    private void jtbField0ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbField0ActionPerformed
    {//GEN-HEADEREND:event_jtbField0ActionPerformed
        fieldChanged( evt);
    }//GEN-LAST:event_jtbField0ActionPerformed

    private void btnRotResetActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnRotResetActionPerformed
    {//GEN-HEADEREND:event_btnRotResetActionPerformed
        rotChanged( evt);
    }//GEN-LAST:event_btnRotResetActionPerformed

    private void btnPosResetActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnPosResetActionPerformed
    {//GEN-HEADEREND:event_btnPosResetActionPerformed
        posChanged( evt);
    }//GEN-LAST:event_btnPosResetActionPerformed

    private void jtbSetup1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbSetup1ActionPerformed
    {//GEN-HEADEREND:event_jtbSetup1ActionPerformed
        setupChanged( evt);
    }//GEN-LAST:event_jtbSetup1ActionPerformed

    private void jtbSetup0ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbSetup0ActionPerformed
    {//GEN-HEADEREND:event_jtbSetup0ActionPerformed
        setupChanged( evt);
    }//GEN-LAST:event_jtbSetup0ActionPerformed

    private void jtbAmpl1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbAmpl1ActionPerformed
    {//GEN-HEADEREND:event_jtbAmpl1ActionPerformed
        amplChanged( evt);
    }//GEN-LAST:event_jtbAmpl1ActionPerformed

    private void jtbAmpl0ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbAmpl0ActionPerformed
    {//GEN-HEADEREND:event_jtbAmpl0ActionPerformed
        amplChanged( evt);
    }//GEN-LAST:event_jtbAmpl0ActionPerformed

    private void jtbMag1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbMag1ActionPerformed
    {//GEN-HEADEREND:event_jtbMag1ActionPerformed
        magChanged( evt);
    }//GEN-LAST:event_jtbMag1ActionPerformed

    private void jtbMag0ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbMag0ActionPerformed
    {//GEN-HEADEREND:event_jtbMag0ActionPerformed
        magChanged( evt);
    }//GEN-LAST:event_jtbMag0ActionPerformed

    private void jtbZoomSel5ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbZoomSel5ActionPerformed
    {//GEN-HEADEREND:event_jtbZoomSel5ActionPerformed
        zoomOptionChanged( evt);
    }//GEN-LAST:event_jtbZoomSel5ActionPerformed

    private void jtbZoomSel4ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbZoomSel4ActionPerformed
    {//GEN-HEADEREND:event_jtbZoomSel4ActionPerformed
        zoomOptionChanged( evt);
    }//GEN-LAST:event_jtbZoomSel4ActionPerformed

    private void jtbZoomSel3ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbZoomSel3ActionPerformed
    {//GEN-HEADEREND:event_jtbZoomSel3ActionPerformed
        zoomOptionChanged( evt);
    }//GEN-LAST:event_jtbZoomSel3ActionPerformed

    private void jtbZoomSel2ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbZoomSel2ActionPerformed
    {//GEN-HEADEREND:event_jtbZoomSel2ActionPerformed
        zoomOptionChanged( evt);
    }//GEN-LAST:event_jtbZoomSel2ActionPerformed

    private void jtbZoomSel1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbZoomSel1ActionPerformed
    {//GEN-HEADEREND:event_jtbZoomSel1ActionPerformed
        zoomOptionChanged( evt);
    }//GEN-LAST:event_jtbZoomSel1ActionPerformed

    private void jtbZoomSel0ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jtbZoomSel0ActionPerformed
    {//GEN-HEADEREND:event_jtbZoomSel0ActionPerformed
        zoomOptionChanged( evt);
    }//GEN-LAST:event_jtbZoomSel0ActionPerformed

    /**
     * Unregisters myScopeRAUL before clearing _ScopeRAI, because once the reference is gone the
     * listener could no longer be removed; toggle selections are left as they were.
     */
    private void formAncestorRemoved(javax.swing.event.AncestorEvent evt)//GEN-FIRST:event_formAncestorRemoved
    {//GEN-HEADEREND:event_formAncestorRemoved
        _target= null;
        _Control= null;
        if (_ScopeRAI!=null){
            _ScopeRAI.removeUpdateListener(myScopeRAUL);
            _ScopeRAI= null;
        }
    }//GEN-LAST:event_formAncestorRemoved

    private void formAncestorAdded(javax.swing.event.AncestorEvent evt)//GEN-FIRST:event_formAncestorAdded
    {//GEN-HEADEREND:event_formAncestorAdded
        // Only the target and the scope control are required here; _ScopeRAI is optional and
        // affects only the line and field widgets.
        if( _target!= null && _Control!= null)
        {
            // Enabling has to come before updateDisplay, whose updateVCPcontrol step disables the
            // line and field widgets again until _ScopeRAI reports; in the reverse order those
            // widgets would stay enabled with stale text.
            setChildrenEnabled( this, true);
            updateDisplay();
            return;
        }
        // Without a target or control, every widget, including this panel itself, is disabled.
        setChildrenEnabled( this, false);
    }//GEN-LAST:event_formAncestorAdded

    /**
     * Walks the component tree depth first, setting each container before its children; a null
     * container returns at once. Every Swing component is a Container, so most widgets go through
     * the recursive branch, and the else branch only reaches plain AWT components.
     */
    private void setChildrenEnabled( Container container, boolean bool)
    {
        if( container== null)
            return;

        container.setEnabled( bool);
        Component[] comps= container.getComponents();

        for( int i=0; i<comps.length; i++)
        {
            if( comps[i] instanceof Container)
                setChildrenEnabled( (Container) comps[i], bool);
            else
                comps[i].setEnabled( bool);
        }
    }

// private void setChildrenEnabled( Container container, boolean bool) end



    private void updateDisplay()
    {
        // The first four steps only copy control values into toggle selections; only
        // updateVCPcontrol enables or disables anything.
        updateZoomOption();
        updateMagOptions();
        updateAmplOption();
        updateSetupOption();
        updateVCPcontrol();
    }

// private void updateDisplay() end



    private void initJoystickButtons()
    {
        // Each call attaches one listener, and each listener keeps its own starting values between
        // arm and disarm.
        initMagJoystickButton();
        initPosJoystickButton();
        initRotJoystickButton();
        initIntensityJoystickButtons();
    }






    private void updateZoomOption()
    {
        // Without a control the buttons keep their current selection.
        if( _Control== null)
            return;

        // 0 = full, 1 = center, 2..5 = quadrants 1..4
        switch( _Control.getZoomOption())
        {
            // A value outside 0 to 5 matches no case and leaves the selection unchanged.
            case 0:
                 jtbZoomSel0.setSelected( true);
                 break;

            case 1:
                 jtbZoomSel1.setSelected( true);
                 break;

            case 2:
                 // Index 2 is the button labelled Q1, placed at the right of the middle grid row.
                 jtbZoomSel2.setSelected( true);
                 break;

            case 3:
                 jtbZoomSel3.setSelected( true);
                 break;

            case 4:
                 jtbZoomSel4.setSelected( true);
                 break;

            case 5:
                 jtbZoomSel5.setSelected( true);
                 break;
        }
    }

// private void updateZoomOption() end



    private void updateMagOptions()
    {
        if( _Control== null)
            return;

        // Exact comparisons: only exactly 1.0 or 5.0 select the visible buttons. Any other factor,
        // for example 2.4 left by a jbMag drag, selects the unplaced V button, so neither 1x nor
        // 5x appears pressed.
        double m= _Control.getMag();

        if( m== 1.0)
        {
            jtbMag0.setSelected( true);
            return;
        }
        if( m== 5.0)
        {
            jtbMag1.setSelected( true);
            return;
        }
        jtbMag2.setSelected( true);
    }

// private void updateMagOptions() end



    private void updateAmplOption()
    {
        if( _Control== null)
            return;

        // Only 0 (button 75) and 1 (button 100) are mapped; other values leave the selection as it
        // was.
        switch( _Control.getAmplOption())
        {
            case 0:
                 jtbAmpl0.setSelected( true);
                 break;

            case 1:
                 jtbAmpl1.setSelected( true);
                 break;

        }
    }

// private void updateAmplOption() end



    private void updateSetupOption()
    {
        if( _Control== null)
            return;

        // 0 selects Yes and 1 selects Non; any other value changes nothing.
        switch( _Control.getSetupOption())
        {
            case 0:
                 jtbSetup0.setSelected( true);
                 break;

            case 1:
                 jtbSetup1.setSelected( true);
                 break;

        }
    }

// private void updateSetupOption() end



    public void updateVCPcontrol()
    {
        // Disabling first means the line field and Even/Odd buttons stay off until updateLine or
        // updateField in MyAnalogScopeRAUL re-enables them, which also covers the case where
        // _ScopeRAI is null.
        deactivateRcpControl();
        if( _ScopeRAI!= null)
        {
            // Registering before queryAll means any callbacks that queryAll triggers find the
            // listener already in place.
            _ScopeRAI.addUpdateListener(myScopeRAUL);
            _ScopeRAI.queryAll();
        }
    }

    /**
     * Disables the widgets fed by _ScopeRAI and replaces the line number with "...", which
     * lineChanged will not parse; the field toggles keep their selection but cannot be clicked.
     */
    private void deactivateRcpControl()
    {
        lblLine.setEnabled( false);
        tfLine.setText("...");
        tfLine.setEnabled( false);

        jtbField0.setEnabled( false);
        jtbField1.setEnabled( false);
    }
    



    /**
     * Sends the typed line number to _ScopeRAI. For example, "12" becomes setLine(12), while
     * "abc", an empty string or the "..." placeholder throw NumberFormatException, which is
     * swallowed, so nothing is sent and the text stays as typed. No range check is made here.
     */
    private  void lineChanged( ActionEvent evt)
    {
        if( _ScopeRAI== null)
            return;

        JComponent jComp= (JComponent) evt.getSource();
        if( jComp== tfLine)
        {
            String tmp= tfLine.getText();

            try
            {
                _ScopeRAI.setLine( Integer.parseInt( tmp));
            }
            catch( NumberFormatException nfe)
            {
            }
        }
    }

// private  void lineChanged( ActionEvent evt) end



    private  void fieldChanged( ActionEvent evt)
    {
        // Maps the clicked toggle to a field index: Even sends 0 and Odd sends 1. A source that is
        // neither button sends nothing.
        if( _ScopeRAI== null)
            return;

        JComponent jComp= (JComponent) evt.getSource();

        if( jComp== jtbField0)
            _ScopeRAI.setField( 0);
        else if( jComp== jtbField1)
            _ScopeRAI.setField( 1);
    }
// private  void fieldChanged( ActionEvent evt) end


    protected void zoomOptionChanged( ActionEvent evt)
    {
        // The index written matches the jtbZoomSel number, not the grid position; for example, the
        // Q2 button (jtbZoomSel3) sends 3, the same value updateZoomOption maps back to it.
        if( _Control== null)
            return;

        JComponent jComp= (JComponent) evt.getSource();
        if( jComp== jtbZoomSel0)
            _Control.setZoomOption( 0);

        else if( jComp== jtbZoomSel1)
            _Control.setZoomOption( 1);

        else if( jComp== jtbZoomSel2)
            _Control.setZoomOption( 2);

        else if( jComp== jtbZoomSel3)
            _Control.setZoomOption( 3);

        else if( jComp== jtbZoomSel4)
            _Control.setZoomOption( 4);

        else if( jComp== jtbZoomSel5)
            _Control.setZoomOption( 5);

        // The repaint runs even when the source matched no button, and without a target the
        // setting is still applied.
        if( _target!= null)
            _target.repaint();
    }

// AnalogVectorScopeControlUI.zoomOptionChanged() end



    protected void magChanged( ActionEvent evt)
    {
        if( _Control== null)
            return;

        JComponent jComp= (JComponent) evt.getSource();
        // Only 1x and 5x reach this point, since the V button has no action listener and is never
        // shown; 1x writes 1.0 and 5x writes 5.0.
        if( jComp== jtbMag0)
            _Control.setMag( 1.0);
        else if( jComp== jtbMag1)
            _Control.setMag( 5.0);

        if( _target!= null)
            _target.repaint();
    }

// AnalogVectorScopeControlUI.magChanged() end



    protected void posChanged( ActionEvent evt)
    {
        if( _Control== null)
            return;

        JComponent jComp= (JComponent) evt.getSource();
        // Only the Reset button is wired here; dragging jbPos goes through its joystick listener
        // instead.
        if( jComp== btnPosReset)
            _Control.resetPos();

        if( _target!= null)
            _target.repaint();
    }

// AnalogVectorScopeControlUI.posChanged() end



    protected void rotChanged( ActionEvent evt)
    {
        if( _Control== null)
            return;

        JComponent jComp= (JComponent) evt.getSource();
        // Only the rotation Reset button is wired here; dragging jbRot goes through its joystick
        // listener instead.
        if( jComp== btnRotReset)
            _Control.resetRot();

        if( _target!= null)
            _target.repaint();
    }

// AnalogVectorScopeControlUI.rotChanged() end



    protected void amplChanged( ActionEvent evt)
    {
        if( _Control== null)
            return;

        JComponent jComp= (JComponent) evt.getSource();
        // Button 75 writes option 0 and button 100 writes option 1, the same mapping
        // updateAmplOption reads back.
        if( jComp== jtbAmpl0)
            _Control.setAmplOption( 0);
        else if( jComp== jtbAmpl1)
            _Control.setAmplOption( 1);

        if( _target!= null)
            _target.repaint();
    }

// AnalogVectorScopeControlUI.amplChanged() end



    protected void setupChanged( ActionEvent evt)
    {
        if( _Control== null)
            return;

        JComponent jComp= (JComponent) evt.getSource();
        // Yes writes 0 and Non writes 1, mirroring updateSetupOption.
        if( jComp== jtbSetup0)
            _Control.setSetupOption( 0);
        else if( jComp== jtbSetup1)
            _Control.setSetupOption( 1);

        if( _target!= null)
            _target.repaint();
    }

// AnalogVectorScopeControlUI.setupChanged() end



    private void initMagJoystickButton()
    {
        // Arming records the current factor, each move scales that factor, and disarming writes
        // the last result again.
        jbMag.addJoystickListener( new JoystickListener()
        {
            // Factor read at arming; every move scales from this value, so successive moves do not
            // compound.
            private double origMagFactor;
            private double finalMagFactor;
            
            public void joystickMoved( JoystickEvent event)
            {
                if( _Control== null)
                    return;

                // Only the first element of the event's int array is used for magnification.
                int newValue= ((int[]) event.getNewValue())[0];
                // Moves scale by a percentage: with origMagFactor 2.0, a value of 50 gives 2.0 ×
                // 1.5 = 3.0 and -50 gives 1.0. A value of -100 or lower gives zero or a negative
                // factor, which the next line lifts to 0.01.
                finalMagFactor= origMagFactor* (1.0+ (double) newValue/100.0);
                if( finalMagFactor< 0.01)
                    finalMagFactor= 0.01;
                _Control.setMag( finalMagFactor);

                if( _target!= null)
                    _target.repaint();
            }

            public void joystickArmed( JoystickEvent event)
            {
                if( _Control== null)
                    return;

                // Selects the unplaced V button so that 1x and 5x stop looking pressed once the
                // factor is being dragged.
                jtbMag2.setSelected( true);
                origMagFactor= _Control.getMag();
                finalMagFactor= origMagFactor;
            }

            public void joystickDisarmed( JoystickEvent event)
            {
                if( _Control== null)
                    return;

                // This re-sends the last factor computed since arming, so the control ends on the
                // value the user saw during the drag.
                _Control.setMag( finalMagFactor);

                if( _target!= null)
                    _target.repaint();
            }
        });
    }

// private void initMagJoystickButton() end



    private void initPosJoystickButton()
    {
        jbPos.addJoystickListener( new JoystickListener()
        {
            // Position at arming and last computed position, both reused for every drag; getPos
            // writes into origPos in place.
            private double[] origPos= new double[2];
            private double[] finalPos= new double[2];

            public void joystickMoved( JoystickEvent event)
            {
                if( _Control== null)
                    return;

                int[] newValue= (int[]) event.getNewValue();

                // modifier bit 2 moves along x only, bit 1 along y only
                if( (event.getModifiers() & 2)!= 0)
                {
                    // With origPos (10, 20) and newValue (5, -3): bit 2 gives (15, 20), bit 1
                    // gives (10, 17) and neither bit gives (15, 17). When both bits are set, the
                    // bit 2 test comes first, so movement is along x only.
                    finalPos[0]= origPos[0]+ newValue[0];
                    finalPos[1]= origPos[1];
                }
                else
                if( (event.getModifiers() & 1)!= 0)
                {
                    finalPos[0]= origPos[0];
                    finalPos[1]= origPos[1]+ newValue[1];
                }
                else
                {
                    finalPos[0]= origPos[0]+ newValue[0];
                    finalPos[1]= origPos[1]+ newValue[1];
                }
                // Offsets are added to the position saved at arming, not to the previous move's
                // result.
                _Control.setPos( finalPos[0], finalPos[1]);

                if( _target!= null)
                    _target.repaint();
            }

            public void joystickArmed( JoystickEvent event)
            {
                if( _Control== null)
                    return;

                _Control.getPos( origPos);
                finalPos[0]= origPos[0];
                finalPos[1]= origPos[1];
            }

            public void joystickDisarmed( JoystickEvent event)
            {
                if( _Control== null)
                    return;

                // Writes the last computed position again on release.
                _Control.setPos( finalPos[0], finalPos[1]);

                if( _target!= null)
                    _target.repaint();
            }
        });
    }

// private void initPosJoystickButton() end


    
    private void initRotJoystickButton()
    {
        jbRot.addJoystickListener( new JoystickListener()
        {
            // Rotation at arming; each move adds the event's first value to it, for example
            // origRot 30 and 15 give 45, with no wrapping into a 0 to 360 range.
            private double origRot;
            private double finalRot;
            
            public void joystickMoved( JoystickEvent event)
            {
                if( _Control== null)
                    return;

                int newValue= ((int[]) event.getNewValue())[0];
                finalRot= origRot+ newValue;
                _Control.setRotDegree( finalRot);

                if( _target!= null)
                    _target.repaint();
            }

            public void joystickArmed( JoystickEvent event)
            {
                if( _Control== null)
                    return;

                origRot= _Control.getRotDegree();
                finalRot= origRot;
            }

            public void joystickDisarmed( JoystickEvent event)
            {
                if( _Control== null)
                    return;

                _Control.setRotDegree( finalRot);

                if( _target!= null)
                    _target.repaint();
            }
        });
    }

// private void initRotJoystickButton() end

    


    private void initIntensityJoystickButtons()
    {
        // Intensity joysticks use the second element of the event's array, the one jbPos adds to
        // y, and subtract it, so a negative value raises intensity.
        jbIllumTrace.addJoystickListener( new JoystickListener()
        {
            // The trace steps by 0.02 per unit, twice the graticule's 0.01, so the same drag
            // changes the trace twice as much.
            private static final float INTENSITY_STEP= (float) 0.02;
            private float origIntensity;

            public void joystickMoved( JoystickEvent event)
            {
                int newValue= ((int[]) event.getNewValue())[1];
                // With origIntensity 0.5 and newValue 10 this gives 0.5 - 10 × 0.02 = 0.3;
                // newValue -40 gives 1.3, which is clamped to 1.0 below.
                float newIntensity= origIntensity- newValue* INTENSITY_STEP;

                if( newIntensity< 0.0f)
                    newIntensity= 0.0f;
                else
                if( newIntensity> 1.0f)
                    newIntensity= 1.0f;
                
                _Control.setTraceIntensity( newIntensity);
                
                if( _target!= null)
                    _target.repaint();
            }

            public void joystickArmed( JoystickEvent event)
            {
                origIntensity= _Control.getTraceIntensity();
            }

            // No final write here, unlike magnification, position and rotation; the value from the
            // last move already stands.
            public void joystickDisarmed( JoystickEvent event)
            {
                
            }
        });


        // Same scheme as the trace listener, writing the graticule intensity with a 0.01 step:
        // origIntensity 0.5 and newValue 10 give 0.4.
        jbIllumGrat.addJoystickListener( new JoystickListener()
        {
            private static final float INTENSITY_STEP= (float) 0.01;
            private float origIntensity;

            public void joystickMoved( JoystickEvent event)
            {
                int newValue= ((int[]) event.getNewValue())[1];
                float newIntensity= origIntensity- newValue* INTENSITY_STEP;

                // Results are held to 0.0 to 1.0; for example, 0.05 - 10 × 0.01 = -0.05 becomes
                // 0.0.
                if( newIntensity< 0.0f)
                    newIntensity= 0.0f;
                else
                if( newIntensity> 1.0f)
                    newIntensity= 1.0f;
                
                _Control.setGraticuleIntensity( newIntensity);

                if( _target!= null)
                    _target.repaint();
            }

            public void joystickArmed( JoystickEvent event)
            {
                origIntensity= _Control.getGraticuleIntensity();
            }

            public void joystickDisarmed( JoystickEvent event)
            {

            }
        });

        
    }

// private void initIntensityJoystickButtons() end


}
