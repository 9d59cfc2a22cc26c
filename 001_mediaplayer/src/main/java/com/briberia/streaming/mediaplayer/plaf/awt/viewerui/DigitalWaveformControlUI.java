/*
 * Builds a Swing panel of toggle buttons, drag-style joystick buttons and a line field that drives
 * an MTDigitalScopeWaveformControl and, when one with active access is found, a DigitalScopeRAI.
 * setTarget takes both from the viewer model's controls and keeps the viewer component so it can
 * be repainted. When the panel gains an ancestor, it enables its children and copies the control's
 * zoom, offset, display and magnification state into the buttons, or disables everything if the
 * target or the control is missing. Button and joystick handlers write each change into the
 * control or the RAI and then repaint the target. Line values come back through an inner listener
 * on the event thread. Removing the panel from its ancestor drops every reference, so setTarget
 * must run again before the panel is shown next.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;
import com.briberia.streaming.mediaplayer.core.control.DigitalScopeRAI;
import com.briberia.streaming.mediaplayer.core.control.DigitalScopeRAUL;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickEvent;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickListener;
import com.briberia.streaming.tools.media.controls.MTDigitalScopeWaveformControl;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The panel has three bordered columns laid out left to right: zoom, display channels and Pb/Pr
 * offset; then magnification and position; then the source line and the trace and graticule
 * intensity.
 */
public class DigitalWaveformControlUI extends javax.swing.JPanel {

   private static final long serialVersionUID = 300L;

   /**
    * Viewer component repainted after each change. It is set only when the ViewerUI given to
    * setTarget is a Component, and cleared when the panel leaves its ancestor.
    */
   private Component _target;
   /**
    * Last MTDigitalScopeWaveformControl found among the viewer model's controls. While it is null,
    * the panel is disabled on the next ancestor-added event and the button, magnification and
    * position handlers return at once.
    */
   private MTDigitalScopeWaveformControl _Control;
   /**
    * Remote-access interface behind the Line field. It is kept only if its access was active when
    * setTarget ran, and it receives myScopeRAUL as its update listener.
    */
   private DigitalScopeRAI _ScopeRAI;

   /**
    * A single listener instance, so the object added in updateVCPcontrol is the same one removed
    * in formAncestorRemoved.
    */
   private MyDigitalScopeRAUL myScopeRAUL = new MyDigitalScopeRAUL();

   /**
    * Receives callbacks from the DigitalScopeRAI and posts each widget change with invokeLater, so
    * the Swing components are touched only on the event dispatch thread, whatever thread makes the
    * call.
    */
   class MyDigitalScopeRAUL implements DigitalScopeRAUL {
      /**
       * When the device closes, the Line label and field are disabled and the field shows an
       * ellipsis, the same state that updateVCPcontrol sets before any line is known.
       */
      public void deviceClosed() {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               deactivateRcpControl();
            }
         });
      }

      /**
       * Nothing happens on open; only a later updateLine call turns the Line field back on.
       */
      public void deviceOpened() {
      }

      /**
       * Shows the reported line and re-enables the label and field that deactivateRcpControl
       * switched off. The parameter is final so the Runnable can capture it. For example,
       * updateLine(21) leaves tfLine enabled and reading 21.
       */
      public void updateLine(final int line) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               lblLine.setEnabled(true);
               tfLine.setEnabled(true);
               tfLine.setText(String.valueOf(line));
            }
         });
      }

      /**
       * Rate updates are accepted, but no widget in this panel shows them.
       */
      public void updateRate(final int rate) {
      }
   }

   /** Creates new form DigitalWaveformControlUI */
   public DigitalWaveformControlUI() {
      // initComponents must run first because it creates the joystick button fields that the next
      // call attaches listeners to.
      initComponents();

      initJoystickButtons();
   }

   /**
    * Has to run before the panel is added to a parent, because formAncestorAdded checks _target
    * and _Control. vu must not be null, since its model is read without a check. A ViewerUI that
    * isn't a Component leaves _target as it was.
    */
   public void setTarget(ViewerUI vu) {
      if (vu instanceof Component)
         _target = (Component)vu;

      // getControls may return null, meaning there are no controls; in that case neither control
      // field is changed.
      ViewerModel vm = vu.getViewerModelParent();
      Object[] ctrls = vm.getControls();
      
      if (ctrls == null)
         return;

      // Scans every entry. If more than one entry matches a type, the last one wins, because each
      // match overwrites the field.
      for (int i = 0; i < ctrls.length; i++)
         if (ctrls[i] instanceof MTDigitalScopeWaveformControl)
            _Control = (MTDigitalScopeWaveformControl)ctrls[i];
         else if (ctrls[i] instanceof DigitalScopeRAI) {
            // An RAI whose access isn't active is dropped at once, so lineChanged and
            // updateVCPcontrol treat it as absent.
            _ScopeRAI = (DigitalScopeRAI)ctrls[i];
            /* keep only if access is active */
            if (!_ScopeRAI.isAccessActive())
               _ScopeRAI = null;
         }
   }

   /**
    * Creates and lays out every widget and wires each action to its handler, without touching the
    * control. The start state is Nrm zoom, channel Y only, 0mV offset and 1x for both
    * magnifications, with neither Overlay nor Parade selected.
    */
   private void initComponents() {//GEN-BEGIN:initComponents
      bgZoom = new javax.swing.ButtonGroup();
      bgOffsetPbPr = new javax.swing.ButtonGroup();
      bgHMag = new javax.swing.ButtonGroup();
      bgVMag = new javax.swing.ButtonGroup();
      bgParadeOverlay = new javax.swing.ButtonGroup();
      // The two Var buttons are created but never put into a panel. They stay in their
      // magnification groups so the joystick handlers and updateMagOptions can select them, which
      // clears the visible 1x and 5x buttons.
      jtbHMag2 = new javax.swing.JToggleButton();
      jtbVMag2 = new javax.swing.JToggleButton();
      jPanel5 = new javax.swing.JPanel();
      jPanel6 = new javax.swing.JPanel();
      lblZoom1 = new javax.swing.JLabel();
      jPanel1 = new javax.swing.JPanel();
      jtbZoomSel0 = new javax.swing.JToggleButton();
      jtbZoomSel1 = new javax.swing.JToggleButton();
      jtbZoomSel2 = new javax.swing.JToggleButton();
      lblDisplay = new javax.swing.JLabel();
      jPanel7 = new javax.swing.JPanel();
      jtbFilterSel_ANC = new javax.swing.JToggleButton();
      jtbFilterSel_Y = new javax.swing.JToggleButton();
      jtbFilterSel_Pb = new javax.swing.JToggleButton();
      jtbFilterSel_Pr = new javax.swing.JToggleButton();
      jPanel9 = new javax.swing.JPanel();
      jtbFilterSel_Overlay = new javax.swing.JToggleButton();
      jtbFilterSel_Parade = new javax.swing.JToggleButton();
      lblOffset = new javax.swing.JLabel();
      jPanel8 = new javax.swing.JPanel();
      jtbOffsetSel0 = new javax.swing.JToggleButton();
      jtbOffsetSel1 = new javax.swing.JToggleButton();
      jPanel4 = new javax.swing.JPanel();
      jPanel2 = new javax.swing.JPanel();
      lblHMag = new javax.swing.JLabel();
      lblVMag = new javax.swing.JLabel();
      lblPos = new javax.swing.JLabel();
      btnPosReset = new javax.swing.JButton();
      jtbHMag0 = new javax.swing.JToggleButton();
      jtbVMag0 = new javax.swing.JToggleButton();
      jtbHMag1 = new javax.swing.JToggleButton();
      jtbVMag1 = new javax.swing.JToggleButton();
      jbHMag = new com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton();
      jbVMag = new com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton();
      jbPos = new com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton();
      jPanel3 = new javax.swing.JPanel();
      lblSource = new javax.swing.JLabel();
      lblLine = new javax.swing.JLabel();
      lblIllumTrace = new javax.swing.JLabel();
      lblIllumGrat = new javax.swing.JLabel();
      lblIllumination = new javax.swing.JLabel();
      tfLine = new javax.swing.JTextField();
      jbIllumTrace = new com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton();
      jbIllumGrat = new com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton();

      jtbHMag2.setFont(new java.awt.Font("Arial", 1, 10));
      // This selection doesn't last: jtbHMag0 is later selected in the same group, which takes
      // over, so 1x is what shows at start. The same happens for the V pair.
      jtbHMag2.setSelected(true);
      jtbHMag2.setText("Var");
      bgHMag.add(jtbHMag2);
      jtbHMag2.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbVMag2.setFont(new java.awt.Font("Arial", 1, 10));
      jtbVMag2.setSelected(true);
      jtbVMag2.setText("Var");
      bgVMag.add(jtbVMag2);
      jtbVMag2.setMargin(new java.awt.Insets(0, 0, 0, 0));
      // The panel's own GridBagLayout holds jPanel5, jPanel4 and jPanel3 as its three columns.
      setLayout(new java.awt.GridBagLayout());
      // Ancestor events drive the panel's lifecycle: being added pulls the current state from the
      // control, and being removed drops every reference.
      addAncestorListener(new javax.swing.event.AncestorListener() {
         public void ancestorMoved(javax.swing.event.AncestorEvent evt) {
         }
         public void ancestorAdded(javax.swing.event.AncestorEvent evt) {
            formAncestorAdded(evt);
         }
         public void ancestorRemoved(javax.swing.event.AncestorEvent evt) {
            formAncestorRemoved(evt);
         }
      }
      );
      jPanel5.setLayout(new java.awt.GridBagLayout());
      jPanel5.setBorder(javax.swing.BorderFactory.createEtchedBorder());
      jPanel6.setLayout(new java.awt.GridBagLayout());
      jPanel6.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(2, 2, 2, 2)));
      lblZoom1.setFont(new java.awt.Font("Arial", 1, 10));
      lblZoom1.setText("Zoom");
      // A fresh constraints object is assigned before each add. GridBagLayout copies the
      // constraints when a component is added, so later edits don't move components that were
      // placed earlier.
      java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
      jPanel6.add(lblZoom1, gridBagConstraints1);
      // GridLayout(1, 0) puts the three zoom buttons in a single row of equal-width cells.
      jPanel1.setLayout(new java.awt.GridLayout(1, 0));
      jtbZoomSel0.setFont(new java.awt.Font("Arial", 1, 10));
      jtbZoomSel0.setSelected(true);
      jtbZoomSel0.setText("Nrm");
      // bgZoom makes the three zoom buttons mutually exclusive, so exactly one zoom option shows
      // once any is selected.
      bgZoom.add(jtbZoomSel0);
      jtbZoomSel0.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbZoomSel0.setMinimumSize(new java.awt.Dimension(28, 19));
      jtbZoomSel0.setPreferredSize(new java.awt.Dimension(28, 19));
      jtbZoomSel0.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbZoomSel0ActionPerformed(evt);
         }
      }
      );
      jPanel1.add(jtbZoomSel0);
      jtbZoomSel1.setFont(new java.awt.Font("Arial", 1, 10));
      jtbZoomSel1.setText("Uppr");
      bgZoom.add(jtbZoomSel1);
      jtbZoomSel1.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbZoomSel1.setMinimumSize(new java.awt.Dimension(31, 19));
      jtbZoomSel1.setPreferredSize(new java.awt.Dimension(31, 19));
      jtbZoomSel1.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbZoomSel1ActionPerformed(evt);
         }
      }
      );
      jPanel1.add(jtbZoomSel1);
      jtbZoomSel2.setFont(new java.awt.Font("Arial", 1, 10));
      jtbZoomSel2.setText("Btm");
      bgZoom.add(jtbZoomSel2);
      jtbZoomSel2.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbZoomSel2.setMinimumSize(new java.awt.Dimension(27, 19));
      jtbZoomSel2.setPreferredSize(new java.awt.Dimension(27, 19));
      jtbZoomSel2.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbZoomSel2ActionPerformed(evt);
         }
      }
      );
      jPanel1.add(jtbZoomSel2);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 1;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      jPanel6.add(jPanel1, gridBagConstraints1);
      lblDisplay.setFont(new java.awt.Font("Arial", 1, 10));
      lblDisplay.setText("Display");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 2;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
      jPanel6.add(lblDisplay, gridBagConstraints1);
      jPanel7.setLayout(new java.awt.GridBagLayout());
      // ANC, Y, Pb and Pr belong to no ButtonGroup, so each one toggles on its own;
      // displayOptionChanged combines their states into a bit mask.
      jtbFilterSel_ANC.setFont(new java.awt.Font("Arial", 1, 10));
      jtbFilterSel_ANC.setText("ANC");
      jtbFilterSel_ANC.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbFilterSel_ANC.setMinimumSize(new java.awt.Dimension(34, 19));
      jtbFilterSel_ANC.setPreferredSize(new java.awt.Dimension(34, 19));
      jtbFilterSel_ANC.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbFilterSel_ANCActionPerformed(evt);
         }
      }
      );
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 0;
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
      jPanel7.add(jtbFilterSel_ANC, gridBagConstraints1);
      jtbFilterSel_Y.setFont(new java.awt.Font("Arial", 1, 10));
      // Y starts selected, so the panel opens with at least one channel on, which the channel
      // handlers then keep true for user clicks.
      jtbFilterSel_Y.setSelected(true);
      jtbFilterSel_Y.setText("Y");
      jtbFilterSel_Y.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbFilterSel_Y.setMinimumSize(new java.awt.Dimension(21, 19));
      jtbFilterSel_Y.setPreferredSize(new java.awt.Dimension(21, 19));
      jtbFilterSel_Y.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbFilterSel_YActionPerformed(evt);
         }
      }
      );
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 1;
      gridBagConstraints1.gridy = 0;
      jPanel7.add(jtbFilterSel_Y, gridBagConstraints1);
      jtbFilterSel_Pb.setFont(new java.awt.Font("Arial", 1, 10));
      jtbFilterSel_Pb.setText("Pb");
      jtbFilterSel_Pb.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbFilterSel_Pb.setMinimumSize(new java.awt.Dimension(21, 19));
      jtbFilterSel_Pb.setPreferredSize(new java.awt.Dimension(21, 19));
      jtbFilterSel_Pb.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbFilterSel_PbActionPerformed(evt);
         }
      }
      );
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 2;
      gridBagConstraints1.gridy = 0;
      jPanel7.add(jtbFilterSel_Pb, gridBagConstraints1);
      jtbFilterSel_Pr.setFont(new java.awt.Font("Arial", 1, 10));
      jtbFilterSel_Pr.setText("Pr");
      jtbFilterSel_Pr.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbFilterSel_Pr.setMinimumSize(new java.awt.Dimension(21, 19));
      jtbFilterSel_Pr.setPreferredSize(new java.awt.Dimension(21, 19));
      jtbFilterSel_Pr.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbFilterSel_PrActionPerformed(evt);
         }
      }
      );
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 3;
      gridBagConstraints1.gridy = 0;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      jPanel7.add(jtbFilterSel_Pr, gridBagConstraints1);
      // Overlay and Parade share bgParadeOverlay. Neither starts selected; updateDisplayOption
      // always selects one of them from the control's mask.
      jPanel9.setLayout(new java.awt.GridLayout(1, 2));
      jtbFilterSel_Overlay.setFont(new java.awt.Font("Arial", 1, 10));
      jtbFilterSel_Overlay.setText("Overlay");
      bgParadeOverlay.add(jtbFilterSel_Overlay);
      jtbFilterSel_Overlay.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbFilterSel_Overlay.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbFilterSel_OverlayActionPerformed(evt);
         }
      }
      );
      jPanel9.add(jtbFilterSel_Overlay);
      jtbFilterSel_Parade.setFont(new java.awt.Font("Arial", 1, 10));
      jtbFilterSel_Parade.setText("Parade");
      bgParadeOverlay.add(jtbFilterSel_Parade);
      jtbFilterSel_Parade.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbFilterSel_Parade.setMinimumSize(new java.awt.Dimension(43, 19));
      jtbFilterSel_Parade.setPreferredSize(new java.awt.Dimension(43, 19));
      jtbFilterSel_Parade.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbFilterSel_ParadeActionPerformed(evt);
         }
      }
      );
      jPanel9.add(jtbFilterSel_Parade);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 1;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      jPanel7.add(jPanel9, gridBagConstraints1);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 3;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      jPanel6.add(jPanel7, gridBagConstraints1);
      lblOffset.setFont(new java.awt.Font("Arial", 1, 10));
      lblOffset.setText("Offset Pb/Pr");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 4;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
      jPanel6.add(lblOffset, gridBagConstraints1);
      // The two offset buttons sit in one row and share bgOffsetPbPr, so only one offset applies
      // at a time.
      jPanel8.setLayout(new java.awt.GridLayout(1, 0));
      jtbOffsetSel0.setFont(new java.awt.Font("Arial", 1, 10));
      jtbOffsetSel0.setSelected(true);
      jtbOffsetSel0.setText("0mV");
      bgOffsetPbPr.add(jtbOffsetSel0);
      jtbOffsetSel0.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbOffsetSel0.setMinimumSize(new java.awt.Dimension(30, 19));
      jtbOffsetSel0.setPreferredSize(new java.awt.Dimension(30, 19));
      jtbOffsetSel0.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbOffsetSel0ActionPerformed(evt);
         }
      }
      );
      jPanel8.add(jtbOffsetSel0);
      jtbOffsetSel1.setFont(new java.awt.Font("Arial", 1, 10));
      jtbOffsetSel1.setText("350mV");
      bgOffsetPbPr.add(jtbOffsetSel1);
      jtbOffsetSel1.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbOffsetSel1.setMinimumSize(new java.awt.Dimension(42, 19));
      jtbOffsetSel1.setPreferredSize(new java.awt.Dimension(42, 19));
      jtbOffsetSel1.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbOffsetSel1ActionPerformed(evt);
         }
      }
      );
      jPanel8.add(jtbOffsetSel1);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 5;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      jPanel6.add(jPanel8, gridBagConstraints1);
      // weighty 1.0 together with the NORTH anchor keeps jPanel6 at the top of jPanel5 when the
      // column is taller than its content.
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraints1.weighty = 1.0;
      jPanel5.add(jPanel6, gridBagConstraints1);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 0;
      // A REMAINDER height lets this first column span every row of the outer layout.
      gridBagConstraints1.gridheight = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
      gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 2);
      add(jPanel5, gridBagConstraints1);
      jPanel4.setLayout(new java.awt.GridBagLayout());
      jPanel4.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createEtchedBorder(), new javax.swing.border.EmptyBorder(new java.awt.Insets(2, 2, 2, 2))));
      jPanel2.setLayout(new java.awt.GridBagLayout());
      lblHMag.setFont(new java.awt.Font("Arial", 1, 10));
      lblHMag.setText("H Mag");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridwidth = 3;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.insets = new java.awt.Insets(0, 3, 0, 3);
      jPanel2.add(lblHMag, gridBagConstraints1);
      lblVMag.setFont(new java.awt.Font("Arial", 1, 10));
      lblVMag.setText("V Mag");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 2;
      gridBagConstraints1.gridwidth = 3;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.insets = new java.awt.Insets(0, 3, 0, 3);
      jPanel2.add(lblVMag, gridBagConstraints1);
      lblPos.setFont(new java.awt.Font("Arial", 1, 10));
      lblPos.setText("Pos");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 4;
      gridBagConstraints1.gridwidth = 3;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.insets = new java.awt.Insets(0, 3, 0, 3);
      jPanel2.add(lblPos, gridBagConstraints1);
      btnPosReset.setFont(new java.awt.Font("Arial", 1, 10));
      btnPosReset.setText("Reset");
      btnPosReset.setMargin(new java.awt.Insets(0, 0, 0, 0));
      btnPosReset.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnPosResetActionPerformed(evt);
         }
      }
      );
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 1;
      gridBagConstraints1.gridy = 5;
      gridBagConstraints1.gridwidth = 2;
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
      jPanel2.add(btnPosReset, gridBagConstraints1);
      jtbHMag0.setFont(new java.awt.Font("Arial", 1, 10));
      jtbHMag0.setSelected(true);
      jtbHMag0.setText("1x");
      bgHMag.add(jtbHMag0);
      jtbHMag0.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbHMag0.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbHMag0ActionPerformed(evt);
         }
      }
      );
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 1;
      jPanel2.add(jtbHMag0, gridBagConstraints1);
      jtbVMag0.setFont(new java.awt.Font("Arial", 1, 10));
      jtbVMag0.setSelected(true);
      jtbVMag0.setText("1x");
      bgVMag.add(jtbVMag0);
      jtbVMag0.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbVMag0.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbVMag0ActionPerformed(evt);
         }
      }
      );
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 3;
      jPanel2.add(jtbVMag0, gridBagConstraints1);
      jtbHMag1.setFont(new java.awt.Font("Arial", 1, 10));
      jtbHMag1.setText("5x");
      bgHMag.add(jtbHMag1);
      jtbHMag1.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbHMag1.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbHMag1ActionPerformed(evt);
         }
      }
      );
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 1;
      gridBagConstraints1.gridy = 1;
      jPanel2.add(jtbHMag1, gridBagConstraints1);
      jtbVMag1.setFont(new java.awt.Font("Arial", 1, 10));
      jtbVMag1.setText("5x");
      bgVMag.add(jtbVMag1);
      jtbVMag1.setMargin(new java.awt.Insets(0, 0, 0, 0));
      jtbVMag1.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jtbVMag1ActionPerformed(evt);
         }
      }
      );
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 1;
      gridBagConstraints1.gridy = 3;
      jPanel2.add(jtbVMag1, gridBagConstraints1);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 2;
      gridBagConstraints1.gridy = 1;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
      jPanel2.add(jbHMag, gridBagConstraints1);
      jbVMag.setIconType(1);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 2;
      gridBagConstraints1.gridy = 3;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
      jPanel2.add(jbVMag, gridBagConstraints1);
      jbPos.setIconType(2);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 5;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
      jPanel2.add(jbPos, gridBagConstraints1);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 0;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraints1.weighty = 1.0;
      gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 2);
      jPanel4.add(jPanel2, gridBagConstraints1);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridheight = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
      gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 2);
      // The middle column is added without gridx, so GridBagLayout places it in the next cell
      // after the first column.
      add(jPanel4, gridBagConstraints1);
      jPanel3.setLayout(new java.awt.GridBagLayout());
      jPanel3.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createEtchedBorder(), new javax.swing.border.EmptyBorder(new java.awt.Insets(2, 2, 2, 2))));
      // Size 11 marks the two column headings, Source and Intensity; the other labels use size 10.
      lblSource.setFont(new java.awt.Font("Arial", 1, 11));
      lblSource.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
      lblSource.setText("Source");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 5);
      jPanel3.add(lblSource, gridBagConstraints1);
      lblLine.setFont(new java.awt.Font("Arial", 1, 10));
      lblLine.setText("Line");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 1;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints1.insets = new java.awt.Insets(0, 1, 0, 2);
      jPanel3.add(lblLine, gridBagConstraints1);
      lblIllumTrace.setFont(new java.awt.Font("Arial", 1, 10));
      lblIllumTrace.setText("Trace");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 1;
      gridBagConstraints1.gridy = 3;
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
      jPanel3.add(lblIllumTrace, gridBagConstraints1);
      lblIllumGrat.setFont(new java.awt.Font("Arial", 1, 10));
      lblIllumGrat.setText("Graticule");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 1;
      gridBagConstraints1.gridy = 4;
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
      jPanel3.add(lblIllumGrat, gridBagConstraints1);
      lblIllumination.setFont(new java.awt.Font("Arial", 1, 11));
      lblIllumination.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
      lblIllumination.setText("Intensity");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 2;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      jPanel3.add(lblIllumination, gridBagConstraints1);
      tfLine.setFont(new java.awt.Font("Arial", 0, 10));
      // The placeholder lasts until the first successful ancestor-added refresh, when
      // deactivateRcpControl replaces it with an ellipsis.
      tfLine.setText("####");
      // Pressing Enter in the field fires this action, which sends the typed line to the RAI
      // through lineChanged.
      tfLine.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            tfLineActionPerformed(evt);
         }
      }
      );
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 1;
      gridBagConstraints1.gridy = 1;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      jPanel3.add(tfLine, gridBagConstraints1);
      jbIllumTrace.setIconType(1);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 3;
      jPanel3.add(jbIllumTrace, gridBagConstraints1);
      jbIllumGrat.setIconType(1);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 4;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
      jPanel3.add(jbIllumGrat, gridBagConstraints1);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 2;
      gridBagConstraints1.gridy = 0;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.gridheight = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
      // REMAINDER in both directions makes the last column take the remaining width and every row
      // of the outer layout.
      add(jPanel3, gridBagConstraints1);
   }//GEN-END:initComponents

   /**
    * Each of the short handlers that follow forwards to a shared method, which tells the buttons
    * apart by comparing the event source.
    */
   private void tfLineActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tfLineActionPerformed
      lineChanged(evt);
   }//GEN-LAST:event_tfLineActionPerformed

   /**
    * Reset is routed through posChanged, which checks the source before resetting the position.
    */
   private void btnPosResetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPosResetActionPerformed
      posChanged(evt);
   }//GEN-LAST:event_btnPosResetActionPerformed

   /**
    * All four preset magnification buttons share magChanged. The Var buttons have no action
    * listener and change only through the joysticks or updateMagOptions.
    */
   private void jtbVMag1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbVMag1ActionPerformed
      magChanged(evt);
   }//GEN-LAST:event_jtbVMag1ActionPerformed

   private void jtbVMag0ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbVMag0ActionPerformed
      magChanged(evt);
   }//GEN-LAST:event_jtbVMag0ActionPerformed

   private void jtbHMag1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbHMag1ActionPerformed
      magChanged(evt);
   }//GEN-LAST:event_jtbHMag1ActionPerformed

   private void jtbHMag0ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbHMag0ActionPerformed
      magChanged(evt);
   }//GEN-LAST:event_jtbHMag0ActionPerformed

   /**
    * Both offset buttons share offsetOptionChanged, which maps the clicked button to an option
    * number.
    */
   private void jtbOffsetSel1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbOffsetSel1ActionPerformed
      offsetOptionChanged(evt);
   }//GEN-LAST:event_jtbOffsetSel1ActionPerformed

   private void jtbOffsetSel0ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbOffsetSel0ActionPerformed
      offsetOptionChanged(evt);
   }//GEN-LAST:event_jtbOffsetSel0ActionPerformed

   /**
    * Parade and Overlay need no channel guard: displayOptionChanged rereads the whole button
    * state, and once either has been chosen the group keeps one of them selected.
    */
   private void jtbFilterSel_ParadeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbFilterSel_ParadeActionPerformed
      displayOptionChanged(evt);
   }//GEN-LAST:event_jtbFilterSel_ParadeActionPerformed

   private void jtbFilterSel_OverlayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbFilterSel_OverlayActionPerformed
      displayOptionChanged(evt);
   }//GEN-LAST:event_jtbFilterSel_OverlayActionPerformed

   /**
    * ANC can be switched off freely because hasAtLeastOneChannelSelected doesn't count it.
    */
   private void jtbFilterSel_ANCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbFilterSel_ANCActionPerformed
      displayOptionChanged(evt);
   }//GEN-LAST:event_jtbFilterSel_ANCActionPerformed

   /**
    * The three zoom buttons share zoomOptionChanged; the group has already moved the selection
    * when the action fires.
    */
   private void jtbZoomSel2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbZoomSel2ActionPerformed
      zoomOptionChanged(evt);
   }//GEN-LAST:event_jtbZoomSel2ActionPerformed

   private void jtbZoomSel1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbZoomSel1ActionPerformed
      zoomOptionChanged(evt);
   }//GEN-LAST:event_jtbZoomSel1ActionPerformed

   private void jtbZoomSel0ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbZoomSel0ActionPerformed
      zoomOptionChanged(evt);
   }//GEN-LAST:event_jtbZoomSel0ActionPerformed

   /**
    * The toggle has already flipped when the action fires, so the check sees the new state.
    * Selecting the source again undoes an attempt to clear the last channel, and
    * displayOptionChanged then sends a mask that still has that channel.
    */
   private void jtbFilterSel_PrActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbFilterSel_PrActionPerformed
      // don't allow every channel to be unselected
      if (!hasAtLeastOneChannelSelected())
         ((JToggleButton)evt.getSource()).setSelected(true);

      displayOptionChanged(evt);
   }//GEN-LAST:event_jtbFilterSel_PrActionPerformed

   /**
    * For example, with only Pb on, clicking Pb clears it, the check finds no channel, Pb is
    * selected again, and the control gets mask 2 as before.
    */
   private void jtbFilterSel_PbActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbFilterSel_PbActionPerformed
      // don't allow every channel to be unselected
      if (!hasAtLeastOneChannelSelected())
         ((JToggleButton)evt.getSource()).setSelected(true);

      displayOptionChanged(evt);
   }//GEN-LAST:event_jtbFilterSel_PbActionPerformed

   private void jtbFilterSel_YActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbFilterSel_YActionPerformed
      // don't allow every channel to be unselected
      if (!hasAtLeastOneChannelSelected())
         ((JToggleButton)evt.getSource()).setSelected(true);

      // The mask is sent even when the click was reverted, so the control always gets the state
      // the buttons show.
      displayOptionChanged(evt);
   }//GEN-LAST:event_jtbFilterSel_YActionPerformed

   /**
    * The non-short-circuit | reads all three states and gives the same result as ||. ANC doesn't
    * count as a channel here.
    */
   private boolean hasAtLeastOneChannelSelected() {
      return jtbFilterSel_Y.isSelected() | jtbFilterSel_Pb.isSelected() | jtbFilterSel_Pr.isSelected();
   }

   /**
    * Maps the clicked zoom button to option 0, 1 or 2, the same numbers updateZoomOption reads
    * back. A source that is none of the three sends nothing but still repaints.
    */
   protected void zoomOptionChanged(java.awt.event.ActionEvent evt) {
      if (_Control == null)
         return;

      // The cast holds for every button wired to this method, since all of them are Swing
      // components.
      JComponent jComp = (JComponent)evt.getSource();
      if (jComp == jtbZoomSel0)
         _Control.setZoomOption(0);
      else if (jComp == jtbZoomSel1)
         _Control.setZoomOption(1);
      else if (jComp == jtbZoomSel2)
         _Control.setZoomOption(2);
      // Repainting the viewer shows the new setting at once; without a target, the change still
      // reaches the control.
      if (_target != null)
         _target.repaint();
   }

   /**
    * Sends 0 for 0mV and 1 for 350mV. On the way back, updateOffsetPbPrOption shows any value
    * other than 1 as 0mV.
    */
   protected void offsetOptionChanged(java.awt.event.ActionEvent evt) {
      if (_Control == null)
         return;

      JComponent jComp = (JComponent)evt.getSource();

      if (jComp == jtbOffsetSel0)
         _Control.setPbPrOFFSETOption(0);
      else if (jComp == jtbOffsetSel1)
         _Control.setPbPrOFFSETOption(1);

      if (_target != null)
         _target.repaint();
   }

   /**
    * Rebuilds the whole mask from every button rather than only the clicked one, so the control
    * always gets the full set. For example, ANC, Y and Pr on with Parade selected gives 0x10|1|4|8
    * = 29, while Overlay adds no bit.
    */
   protected void displayOptionChanged(java.awt.event.ActionEvent evt) {
      if (_Control == null)
         return;

      int opt = 0;
      if (jtbFilterSel_ANC.isSelected())
         opt |= 0x10;
      if (jtbFilterSel_Y.isSelected())
         opt |= 1;
      if (jtbFilterSel_Pb.isSelected())
         opt |= 2;
      if (jtbFilterSel_Pr.isSelected())
         opt |= 4;
      if (jtbFilterSel_Parade.isSelected())
         opt |= 8;

      _Control.setDisplayOption(opt);

      if (_target != null)
         _target.repaint();
   }

   /**
    * The preset buttons store exactly 1.0 or 5.0, the only two values updateMagOptions maps back
    * to a preset button.
    */
   protected void magChanged(java.awt.event.ActionEvent evt) {
      if (_Control == null)
         return;

      JComponent jComp = (JComponent)evt.getSource();
      if (jComp == jtbVMag0)
         _Control.setVMag(1.0);
      else if (jComp == jtbVMag1)
         _Control.setVMag(5.0);

      else if (jComp == jtbHMag0)
         _Control.setHMag(1.0);
      else if (jComp == jtbHMag1)
         _Control.setHMag(5.0);
      if (_target != null)
         _target.repaint();
   }

   /**
    * Position is otherwise changed by the jbPos joystick; this handler covers only the button
    * path.
    */
   protected void posChanged(java.awt.event.ActionEvent evt) {
      if (_Control == null)
         return;

      JComponent jComp = (JComponent)evt.getSource();
      // Reset is the only action source here.
      if (jComp == btnPosReset)
         _Control.resetPos();
      if (_target != null)
         _target.repaint();
   }

   /**
    * Runs only from formAncestorAdded once _Control is known to be non-null; every update method
    * below reads _Control without a check. setSelected fires no action events, so refreshing the
    * buttons doesn't write values back to the control.
    */
   private void updateDisplay() {
      updateZoomOption();
      updateOffsetPbPrOption();
      updateDisplayOption();
      updateMagOptions();
      updateVCPcontrol();
   }

   /**
    * A zoom option other than 1 or 2 falls back to showing Nrm.
    */
   private void updateZoomOption() {
      switch (_Control.getZoomOption()) {
         case 1:
            jtbZoomSel1.setSelected(true);
            break;
         case 2:
            jtbZoomSel2.setSelected(true);
            break;
         default:
            jtbZoomSel0.setSelected(true);
            break;
      }
   }

   /**
    * Any offset other than 1 shows as 0mV, matching the two values offsetOptionChanged sends.
    */
   private void updateOffsetPbPrOption() {
      switch (_Control.getPbPrOFFSET()) {
         case 1:
            jtbOffsetSel1.setSelected(true);
            break;
         default:
            jtbOffsetSel0.setSelected(true);
            break;
      }
   }

   /**
    * For example, a mask of 6 selects Pb and Pr, clears ANC and Y, and selects Overlay because bit
    * 8 is clear.
    */
   private void updateDisplayOption() {
      int opt = _Control.getDisplayOption();
      // Each button follows its bit, so a channel whose bit is clear is deselected.
      jtbFilterSel_ANC.setSelected((opt & 0x10) != 0);
      jtbFilterSel_Y.setSelected((opt & 1) != 0);
      jtbFilterSel_Pb.setSelected((opt & 2) != 0);
      jtbFilterSel_Pr.setSelected((opt & 4) != 0);
      // Parade and Overlay share a group, so selecting one clears the other.
      if ((opt & 8) != 0)
         jtbFilterSel_Parade.setSelected(true);
      else
         jtbFilterSel_Overlay.setSelected(true);
   }

   /**
    * Exact comparison works for the presets because magChanged stores the literal values. A factor
    * left by the joystick, such as 1.2, selects the hidden Var button instead.
    */
   private void updateMagOptions() {
      double m = _Control.getHMag();
      if (m == 1.0)
         jtbHMag0.setSelected(true);
      else if (m == 5.0)
         jtbHMag1.setSelected(true);
      else
         jtbHMag2.setSelected(true);

      m = _Control.getVMag();
      // V uses exact equality like H. Only exactly 1.0 shows 1x and only exactly 5.0 shows 5x;
      // everything else shows Var.
      if (m == 1.0)
         jtbVMag0.setSelected(true);
      else if (m == 5.0)
         jtbVMag1.setSelected(true);
      else
         jtbVMag2.setSelected(true);
   }

   /**
    * First disables the Line field. It then registers the listener and asks the RAI to query all
    * values, so the field comes back only when an updateLine callback arrives. Without an RAI the
    * field stays disabled.
    */
   public void updateVCPcontrol() {
      deactivateRcpControl();

      if (_ScopeRAI != null) {
         _ScopeRAI.addUpdateListener(myScopeRAUL);
         _ScopeRAI.queryAll();
      }
   }

   /**
    * The field keeps an ellipsis while disabled, so no old line number stays visible after the
    * device closes or before the first update.
    */
   private void deactivateRcpControl() {
      lblLine.setEnabled(false);
      tfLine.setText("...");
      tfLine.setEnabled(false);
   }

   /**
    * Does nothing without an RAI. Integer.parseInt takes an optional leading minus, so -3 is
    * passed on, while text like 4x2 sends nothing and stays in the field as typed. For example,
    * typing 42 and pressing Enter calls setLine(42).
    */
   private void lineChanged(java.awt.event.ActionEvent evt) {
      if (_ScopeRAI == null)
         return;

      JComponent jComp = (JComponent)evt.getSource();
      if (jComp == tfLine) {
         String tmp = tfLine.getText();
         try {
            _ScopeRAI.setLine(Integer.parseInt(tmp));
         } catch (NumberFormatException ex) {
            // non-numeric input is ignored
         }
      }
   }

   /**
    * Clears every reference so a removed panel holds nothing from the viewer. If setTarget isn't
    * called again before the next add, the panel comes back fully disabled.
    */
   private void formAncestorRemoved(javax.swing.event.AncestorEvent evt) {//GEN-FIRST:event_formAncestorRemoved
      _target = null;
      _Control = null;
      // The listener is removed while the RAI reference is still held; once the field is null, it
      // can no longer be removed.
      if (_ScopeRAI != null) {
         _ScopeRAI.removeUpdateListener(myScopeRAUL);
         _ScopeRAI = null;
      }
   }//GEN-LAST:event_formAncestorRemoved

   /**
    * Enabling has to come before updateDisplay, because updateVCPcontrol then disables the Line
    * field again until the RAI reports a line. Without both a target and a control, every child is
    * disabled and nothing is read.
    */
   private void formAncestorAdded(javax.swing.event.AncestorEvent evt) {//GEN-FIRST:event_formAncestorAdded
      if ((_target == null) || (_Control == null)) {
         setChildrenEnabled(this, false);
         return;
      }
      setChildrenEnabled(this, true);
      updateDisplay();
   }//GEN-LAST:event_formAncestorAdded

   /**
    * Recurses through nested containers and enables each container as well as its children. Every
    * Swing JComponent is a Container, so nearly all children take the recursive branch and get
    * their own setEnabled call at the top of that call.
    */
   private void setChildrenEnabled(Container c, boolean newEnabled) {
      if (c == null)
         return;

      c.setEnabled(newEnabled);
      Component[] comps = c.getComponents();
      for (int i = 0; i < comps.length; i++)
         if (comps[i] instanceof Container)
            setChildrenEnabled((Container)comps[i], newEnabled);
         else
            comps[i].setEnabled(newEnabled);
   }


   /**
    * Widget fields set by initComponents. Although they are declared after the methods, they are
    * all assigned before initJoystickButtons uses them.
    */
   private com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton jbHMag;
   private javax.swing.ButtonGroup bgVMag;
   private javax.swing.JLabel lblPos;
   private javax.swing.JToggleButton jtbVMag1;
   private javax.swing.JToggleButton jtbVMag2;
   private javax.swing.JToggleButton jtbFilterSel_Pb;
   private javax.swing.JToggleButton jtbHMag0;
   private javax.swing.JLabel lblDisplay;
   private javax.swing.ButtonGroup bgParadeOverlay;
   private javax.swing.JToggleButton jtbHMag1;
   private javax.swing.JToggleButton jtbHMag2;
   private javax.swing.JLabel lblLine;
   private javax.swing.ButtonGroup bgZoom;
   private javax.swing.ButtonGroup bgOffsetPbPr;
   private javax.swing.JToggleButton jtbOffsetSel0;
   private javax.swing.JPanel jPanel9;
   private javax.swing.JLabel lblIllumination;
   private javax.swing.JLabel lblSource;
   private javax.swing.JPanel jPanel7;
   private com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton jbIllumTrace;
   private javax.swing.JToggleButton jtbVMag0;
   private javax.swing.JToggleButton jtbOffsetSel1;
   private javax.swing.JToggleButton jtbFilterSel_ANC;
   private com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton jbIllumGrat;
   private javax.swing.JButton btnPosReset;
   private javax.swing.JLabel lblZoom1;
   private javax.swing.JLabel lblIllumGrat;
   private javax.swing.JToggleButton jtbFilterSel_Overlay;
   private javax.swing.JToggleButton jtbZoomSel1;
   private com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton jbPos;
   private javax.swing.JPanel jPanel1;
   private javax.swing.ButtonGroup bgHMag;
   private javax.swing.JLabel lblHMag;
   private javax.swing.JToggleButton jtbZoomSel0;
   private javax.swing.JLabel lblOffset;
   private javax.swing.JLabel lblIllumTrace;
   private javax.swing.JPanel jPanel2;
   private javax.swing.JPanel jPanel3;
   private javax.swing.JPanel jPanel4;
   private javax.swing.JToggleButton jtbFilterSel_Pr;
   private javax.swing.JPanel jPanel5;
   private javax.swing.JToggleButton jtbZoomSel2;
   private javax.swing.JLabel lblVMag;
   private javax.swing.JPanel jPanel6;
   private com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton jbVMag;
   private javax.swing.JToggleButton jtbFilterSel_Y;
   private javax.swing.JToggleButton jtbFilterSel_Parade;
   private javax.swing.JPanel jPanel8;
   private javax.swing.JTextField tfLine;

   /**
    * Each joystick listener records the starting value on arm and recomputes from that start on
    * every move, so the offsets in the event are treated as distances from where the drag began.
    * The magnification and position listeners send the last value again on disarm.
    */
   private void initJoystickButtons() {
      initMagJoystickButtons();
      initPosJoystickButton();
      initIntensityJoystickButtons();
   }

   /**
    * Both magnification factors change by multiplication: the joystick offset is read as a percent
    * change from the factor at arm time.
    */
   private void initMagJoystickButtons() {
      jbHMag.addJoystickListener(new JoystickListener() {
         // Per-listener state shared across the arm, move and disarm calls of one drag; the V
         // listener has its own copies.
         private double origMagFactor;
         private double finalMagFactor;

         public void joystickMoved(JoystickEvent event) {
            if (_Control == null)
               return;

            int[] values;
            int newValue;

            values = (int[])event.getNewValue();

            newValue = values[0];

            // For example, starting at 2.0, an offset of 50 gives 2.0 × 1.5 = 3.0 and -50 gives
            // 1.0. An offset of -100 or less gives 0 or below and is clamped to 0.01.
            finalMagFactor = origMagFactor * (((double)newValue / 100.0 + 1.0));
            if (finalMagFactor < 0.01) // keep the magnification factor positive
               finalMagFactor = 0.01;

            _Control.setHMag(finalMagFactor);
            if (_target != null)
               _target.repaint();
         }

         public void joystickArmed(JoystickEvent event) {
            if (_Control == null)
               return;

            // Selecting Var shows that the factor has left the presets. It fires no action, so
            // magChanged doesn't reset the factor.
            jtbHMag2.setSelected(true);
            origMagFactor = _Control.getHMag();
            finalMagFactor = origMagFactor;
         }

         public void joystickDisarmed(JoystickEvent event) {
            if (_Control == null)
               return;

            // Sends the last computed factor again; if the joystick never moved, that is the value
            // read on arm.
            _Control.setHMag(finalMagFactor);
            if (_target != null)
               _target.repaint();
         }
      }
      );

      jbVMag.addJoystickListener(new JoystickListener() {
         private double origMagFactor;
         private double finalMagFactor;

         public void joystickMoved(JoystickEvent event) {
            if (_Control == null)
               return;

            int[] values;
            int newValue;

            values = (int[])event.getNewValue();

            // The vertical offset is negated, so values[1] = -20 raises the factor by 20% and +20
            // lowers it by 20%. The H listener uses values[0] unchanged.
            newValue = -values[1];

            finalMagFactor = origMagFactor * (((double)newValue / 100.0 + 1.0));
            if (finalMagFactor < 0.01) // keep the magnification factor positive
               finalMagFactor = 0.01;

            _Control.setVMag(finalMagFactor);
            if (_target != null)
               _target.repaint();
         }

         public void joystickArmed(JoystickEvent event) {
            if (_Control == null)
               return;

            jtbVMag2.setSelected(true);
            origMagFactor = _Control.getVMag();
            finalMagFactor = origMagFactor;
         }

         public void joystickDisarmed(JoystickEvent event) {
            if (_Control == null)
               return;

            _Control.setVMag(finalMagFactor);
            if (_target != null)
               _target.repaint();
         }
      }
      );
   }

   private void initPosJoystickButton() {
      jbPos.addJoystickListener(new JoystickListener() {
         // Index 0 holds x and index 1 holds y, matching the order of setPos arguments; both
         // arrays are created with the listener so getPos has somewhere to write.
         private double[] origPos = new double[2];
         private double[] finalPos = new double[2];

         public void joystickMoved(JoystickEvent event) {
            if (_Control == null)
               return;

            int[] values;
            int deltaX;
            int deltaY;

            values = (int[])event.getNewValue();

            // Ctrl limits the drag to x and Shift to y; with both held, Ctrl wins because it is
            // tested first. For example, start (10, 4), offset (3, -2) with Shift held gives (10,
            // 2); with no modifier it gives (13, 2).
            if ((event.getModifiers() & InputEvent.CTRL_MASK) != 0) {
               deltaX = values[0];
               finalPos[0] = origPos[0] + deltaX;
               finalPos[1] = origPos[1];
            } else if ((event.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
               deltaY = values[1];
               finalPos[0] = origPos[0];
               finalPos[1] = origPos[1] + deltaY;
            } else {
               deltaX = values[0];
               deltaY = values[1];
               finalPos[0] = origPos[0] + deltaX;
               finalPos[1] = origPos[1] + deltaY;
            }

            _Control.setPos(finalPos[0], finalPos[1]);
            if (_target != null)
               _target.repaint();
         }

         public void joystickArmed(JoystickEvent event) {
            if (_Control == null)
               return;

            // Reads the current position into origPos, and the final position starts there, so a
            // disarm without any move sends back the unchanged position.
            _Control.getPos(origPos);
            finalPos[0] = origPos[0];
            finalPos[1] = origPos[1];
         }

         public void joystickDisarmed(JoystickEvent event) {
            if (_Control == null)
               return;

            _Control.setPos(finalPos[0], finalPos[1]);
            if (_target != null)
               _target.repaint();
         }
      }
      );
   }

   private void initIntensityJoystickButtons() {
      // Intensity is absolute rather than multiplied: each unit of vertical offset moves it by the
      // listener's step, and the result is clamped to 0..1. For example, starting at 0.5,
      // values[1] = 10 gives 0.3, and values[1] = -40 gives 1.3, clamped to 1.0.
      jbIllumTrace.addJoystickListener(new JoystickListener() {
         // The trace step is twice the graticule step, so the same drag changes the trace twice as
         // much.
         private static final float INTENSITY_STEP = 0.02f;
         private float origIntensity;

         public void joystickMoved(JoystickEvent event) {
            int[] values;
            float newIntensity;

            values = (int[])event.getNewValue();

            newIntensity = origIntensity - values[1] * INTENSITY_STEP;
            if (newIntensity < 0.0f)
               newIntensity = 0.0f;
            else if (newIntensity > 1.0f)
               newIntensity = 1.0f;

            _Control.setTraceIntensity(newIntensity);
            if (_target != null)
               _target.repaint();
         }

         public void joystickArmed(JoystickEvent event) {
            origIntensity = _Control.getTraceIntensity();
         }

         // Nothing to do on disarm, because each move has already written its intensity.
         public void joystickDisarmed(JoystickEvent event) {
         }
      }
      );

      jbIllumGrat.addJoystickListener(new JoystickListener() {
         // With this step, the same offset of 10 from 0.5 gives 0.4 for the graticule.
         private static final float INTENSITY_STEP = 0.01f;
         private float origIntensity;

         public void joystickMoved(JoystickEvent event) {
            int[] values;
            float newIntensity;

            values = (int[])event.getNewValue();

            newIntensity = origIntensity - values[1] * INTENSITY_STEP;
            if (newIntensity < 0.0f)
               newIntensity = 0.0f;
            else if (newIntensity > 1.0f)
               newIntensity = 1.0f;

            _Control.setGraticuleIntensity(newIntensity);
            if (_target != null)
               _target.repaint();
         }

         // The start value is read on each arm, so an intensity changed elsewhere between drags is
         // respected.
         public void joystickArmed(JoystickEvent event) {
            origIntensity = _Control.getGraticuleIntensity();
         }

         public void joystickDisarmed(JoystickEvent event) {
         }
      }
      );
   }
}
