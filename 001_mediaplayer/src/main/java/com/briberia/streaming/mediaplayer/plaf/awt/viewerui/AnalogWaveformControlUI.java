/*
 * Builds a Swing panel of toggle buttons, a text field and joystick buttons that drive an
 * analog-scope waveform control and, when one is present and active, a scope device interface for
 * field and line selection. setTarget takes both controls from the viewer model's control list and
 * records the viewer component to repaint. Nothing is enabled until the panel is next added to a
 * hierarchy, when the ancestor listener enables all children and copies the control's zoom, filter
 * and magnification state into the buttons. Button and text actions write settings to the control
 * or the device interface and then repaint the target, while joystick drags change magnification,
 * position and intensity relative to values captured when each joystick is armed. Device callbacks
 * go through one listener that defers its widget updates to the Swing event thread. Removal from
 * the hierarchy drops the three control references and unregisters that listener, so setTarget has
 * to be called again before reuse.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;
import com.briberia.streaming.mediaplayer.core.control.AnalogScopeRAI;
import com.briberia.streaming.mediaplayer.core.control.AnalogScopeRAUL;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickButton;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickEvent;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.joystickbutton.JoystickListener;
import com.briberia.streaming.tools.media.controls.MTAnalogScopeWaveformControl;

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
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Analog Scope Waveform Control UI.
 */
public class AnalogWaveformControlUI extends JPanel {
	
	private static final long serialVersionUID = 300L;

	// Target to be controlled.
	private Component _target;
	
	// Waveform control component.
	private MTAnalogScopeWaveformControl _Control;
	
	// VCP RAI.
	private AnalogScopeRAI _ScopeRAI;
	
	
	public AnalogWaveformControlUI()
	{
		initComponents();
		
		// initJoystickButtons registers listeners on buttons that initComponents creates, so this
		// call must come second; swapping the two would call addJoystickListener on null fields.
		initJoystickButtons();
	}

	/**
	 * Establish target to be controlled.
	 */
	public void setTarget(ViewerUI viewerUI)
	{
		// A ViewerUI that is not a Component leaves _target as it was, so later repaints go to an
		// earlier target or are skipped when none was ever set.
		if (viewerUI instanceof Component) {
			_target = (Component) viewerUI;
		}
		
        // viewerUI must not be null, because its model parent is read whatever the instanceof test
        // gave. A null control list returns here and keeps any _Control and _ScopeRAI left by an
        // earlier call.
        ViewerModel vm = viewerUI.getViewerModelParent();
        Object[] ctrls = vm.getControls ();	
        if (ctrls == null) {
            return;
        }
        
        // Walk through the control list looking for ours.
        for (int i = 0; i < ctrls.length; i++) {
            // Each match overwrites the previous one, so the last MTAnalogScopeWaveformControl in
            // the list is the one kept; entries of neither type are skipped.
            if (ctrls[i] instanceof MTAnalogScopeWaveformControl) {
                _Control = (MTAnalogScopeWaveformControl) ctrls[i];
            }
            else if (ctrls[i] instanceof AnalogScopeRAI) {
                // As with the waveform control, the last AnalogScopeRAI seen decides: when it
                // reports inactive, _ScopeRAI is left null and the field and line widgets stay
                // disabled after updateVCPcontrol. The listener is not registered here; that
                // happens in updateVCPcontrol.
                _ScopeRAI = (AnalogScopeRAI) ctrls[i];
                
                // Toss our active reference if it's not active.
                if (!_ScopeRAI.isAccessActive()) {
                    _ScopeRAI = null;
                }                
            }
        }
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
	private void initComponents() {
		// Every widget is created before any is configured, so the layout code below can refer to
		// any field regardless of order.
		bgHMag = new ButtonGroup();
		bgVMag = new ButtonGroup();
		bgField = new ButtonGroup();
		bgZoom = new ButtonGroup();
		bgFilter = new ButtonGroup();
		jtbHMag2 = new JToggleButton();
		jtbVMag2 = new JToggleButton();
		jPanel2 = new JPanel();
		lblHMag = new JLabel();
		lblVMag = new JLabel();
		lblPos = new JLabel();
		btnPosReset = new JButton();
		jtbHMag0 = new JToggleButton();
		jtbVMag0 = new JToggleButton();
		jtbHMag1 = new JToggleButton();
		jtbVMag1 = new JToggleButton();
		jbHMag = new JoystickButton();
		jbVMag = new JoystickButton();
		jbPos = new JoystickButton();
		jPanel3 = new JPanel();
		lblSource = new JLabel();
		lblLine = new JLabel();
		lblIllumTrace = new JLabel();
		lblIllumGrat = new JLabel();
		lblIllumination = new JLabel();
		jPanel4 = new JPanel();
		jtbField0 = new JToggleButton();
		jtbField1 = new JToggleButton();
		tfLine = new JTextField();
		jbIllumTrace = new JoystickButton();
		jbIllumGrat = new JoystickButton();
		jPanel5 = new JPanel();
		jPanel6 = new JPanel();
		lblZoom1 = new JLabel();
		lblFilter1 = new JLabel();
		jPanel7 = new JPanel();
		jtbFilterSel0 = new JToggleButton();
		jtbFilterSel1 = new JToggleButton();
		jtbFilterSel2 = new JToggleButton();
		jPanel1 = new JPanel();
		jtbZoomSel0 = new JToggleButton();
		jtbZoomSel1 = new JToggleButton();
		jtbZoomSel2 = new JToggleButton();
		jtbZoomSel3 = new JToggleButton();

		jtbHMag2.setFont(new Font("Arial", Font.BOLD, 10));
		// The Var button joins its group first while selected, so it holds the group's selection;
		// ButtonGroup.add clears the selected state of any later button that is already selected
		// when added, which here applies to the 1x button.
		jtbHMag2.setSelected(true);
		jtbHMag2.setText("Var");
		// jtbHMag2 is grouped but never added to a panel, so it is not shown; selecting it only
		// clears the visible 1x and 5x buttons to mark a variable magnification.
		bgHMag.add(jtbHMag2);
		jtbHMag2.setMargin(new Insets(0, 0, 0, 0));

		// Same arrangement for the vertical group: a hidden Var button that holds the initial
		// selection.
		jtbVMag2.setFont(new Font("Arial", Font.BOLD, 10));
		jtbVMag2.setSelected(true);
		jtbVMag2.setText("Var");
		bgVMag.add(jtbVMag2);
		jtbVMag2.setMargin(new Insets(0, 0, 0, 0));

		// The panel places its three framed sections in one GridBag row: zoom and filter in column
		// 0, magnification and position in column 1, source and intensity in column 2.
		setLayout(new GridBagLayout());
		setFont(new Font("Arial", Font.PLAIN, 10));
		// Enabling is driven by hierarchy changes rather than by setTarget: Swing reports
		// ancestorAdded when this panel or an ancestor is added or made visible, and
		// ancestorRemoved on the reverse.
		addAncestorListener(new AncestorListener() {
			public void ancestorMoved(AncestorEvent evt) {
			}

			public void ancestorAdded(AncestorEvent evt) {
				formAncestorAdded(evt);
			}

			public void ancestorRemoved(AncestorEvent evt) {
				formAncestorRemoved(evt);
			}
		});

		// jPanel2 rows: 0 H Mag label, 1 the 1x, 5x and joystick buttons, 2 V Mag label, 3 the 1x,
		// 5x and joystick buttons, 4 Pos label, 5 position joystick and Reset.
		jPanel2.setLayout(new GridBagLayout());
		jPanel2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), new EmptyBorder(new Insets(2, 2, 2, 2))));

		lblHMag.setFont(new Font("Arial", Font.BOLD, 10));
		lblHMag.setText("H Mag");
		// A fresh GridBagConstraints is made for each add, so a field set for one component cannot
		// carry over to the next.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 3, 0, 3);
		jPanel2.add(lblHMag, gridBagConstraints);

		lblVMag.setFont(new Font("Arial", Font.BOLD, 10));
		lblVMag.setText("V Mag");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 3, 0, 3);
		jPanel2.add(lblVMag, gridBagConstraints);

		lblPos.setFont(new Font("Arial", Font.BOLD, 10));
		lblPos.setText("Pos");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 3, 0, 3);
		jPanel2.add(lblPos, gridBagConstraints);

		btnPosReset.setFont(new Font("Arial", Font.BOLD, 10));
		btnPosReset.setText("Reset");
		btnPosReset.setMargin(new Insets(0, 0, 0, 0));
		btnPosReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnPosResetActionPerformed(evt);
			}
		});

		// Reset spans columns 1 and 2 beside the position joystick, which sits in column 0 of row
		// 5.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		jPanel2.add(btnPosReset, gridBagConstraints);

		jtbHMag0.setFont(new Font("Arial", Font.BOLD, 10));
		jtbHMag0.setSelected(true);
		jtbHMag0.setText("1x");
		bgHMag.add(jtbHMag0);
		jtbHMag0.setMargin(new Insets(0, 0, 0, 0));
		// Only the 1x and 5x buttons get listeners; the Var buttons have none, so Var is reached
		// only by arming a magnification joystick or through updateMagOptions.
		jtbHMag0.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbHMag0ActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		jPanel2.add(jtbHMag0, gridBagConstraints);

		jtbVMag0.setFont(new Font("Arial", Font.BOLD, 10));
		jtbVMag0.setSelected(true);
		jtbVMag0.setText("1x");
		bgVMag.add(jtbVMag0);
		jtbVMag0.setMargin(new Insets(0, 0, 0, 0));
		jtbVMag0.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbVMag0ActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		jPanel2.add(jtbVMag0, gridBagConstraints);

		jtbHMag1.setFont(new Font("Arial", Font.BOLD, 10));
		jtbHMag1.setText("5x");
		bgHMag.add(jtbHMag1);
		jtbHMag1.setMargin(new Insets(0, 0, 0, 0));
		jtbHMag1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbHMag1ActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		jPanel2.add(jtbHMag1, gridBagConstraints);

		jtbVMag1.setFont(new Font("Arial", Font.BOLD, 10));
		jtbVMag1.setText("5x");
		bgVMag.add(jtbVMag1);
		jtbVMag1.setMargin(new Insets(0, 0, 0, 0));
		jtbVMag1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbVMag1ActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		jPanel2.add(jtbVMag1, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		jPanel2.add(jbHMag, gridBagConstraints);

		jbVMag.setIconType(1);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		jPanel2.add(jbVMag, gridBagConstraints);

		jbPos.setIconType(2);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		jPanel2.add(jbPos, gridBagConstraints);

		// jPanel2 takes the middle column of the main grid; its 2-pixel right inset separates it
		// from the source panel.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 0, 2);
		add(jPanel2, gridBagConstraints);

		// jPanel3 rows: 0 Source title, 1 Line label and field, 2 Even and Odd buttons, 3
		// Intensity title, 4 trace joystick and label, 5 graticule joystick and label.
		jPanel3.setLayout(new GridBagLayout());
		jPanel3.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), new EmptyBorder(new Insets(2, 2, 2, 2))));

		lblSource.setFont(new Font("Arial", Font.BOLD, 11));
		lblSource.setHorizontalAlignment(SwingConstants.CENTER);
		lblSource.setText("Source");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		jPanel3.add(lblSource, gridBagConstraints);

		lblLine.setFont(new Font("Arial", Font.BOLD, 10));
		lblLine.setText("Line");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		jPanel3.add(lblLine, gridBagConstraints);

		lblIllumTrace.setFont(new Font("Arial", Font.BOLD, 10));
		lblIllumTrace.setText("Trace");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		jPanel3.add(lblIllumTrace, gridBagConstraints);

		lblIllumGrat.setFont(new Font("Arial", Font.BOLD, 10));
		lblIllumGrat.setText("Graticule");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		jPanel3.add(lblIllumGrat, gridBagConstraints);

		lblIllumination.setFont(new Font("Arial", Font.BOLD, 11));
		lblIllumination.setHorizontalAlignment(SwingConstants.CENTER);
		lblIllumination.setText("Intensity");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jPanel3.add(lblIllumination, gridBagConstraints);

		// GridLayout(1, 0) puts the field buttons in one row with one equal-width column per
		// button.
		jPanel4.setLayout(new GridLayout(1, 0));

		jtbField0.setFont(new Font("Arial", Font.BOLD, 10));
		jtbField0.setSelected(true);
		jtbField0.setText("Even");
		bgField.add(jtbField0);
		jtbField0.setMargin(new Insets(0, 2, 0, 2));
		jtbField0.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbField0ActionPerformed(evt);
			}
		});

		jPanel4.add(jtbField0);

		jtbField1.setFont(new Font("Arial", Font.BOLD, 10));
		jtbField1.setText("Odd");
		bgField.add(jtbField1);
		jtbField1.setMargin(new Insets(0, 2, 0, 2));
		jtbField1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbField1ActionPerformed(evt);
			}
		});

		jPanel4.add(jtbField1);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jPanel3.add(jPanel4, gridBagConstraints);

		tfLine.setFont(new Font("Arial", Font.PLAIN, 10));
		// The placeholder is not a number, so pressing Enter before a line is reported sends
		// nothing; updateLine replaces it with the reported value.
		tfLine.setText("####");
		// A JTextField fires its action on Enter, so the line is sent when the user confirms it,
		// not on every keystroke.
		tfLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				tfLineActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jPanel3.add(tfLine, gridBagConstraints);

		jbIllumTrace.setIconType(1);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		jPanel3.add(jbIllumTrace, gridBagConstraints);

		jbIllumGrat.setIconType(1);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		jPanel3.add(jbIllumGrat, gridBagConstraints);

		// jPanel3 takes the right column of the main grid.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(jPanel3, gridBagConstraints);

		// jPanel5 is the etched frame of the left column; jPanel6 inside it holds the zoom and
		// filter groups with 2 pixels of padding.
		jPanel5.setLayout(new GridBagLayout());
		jPanel5.setBorder(BorderFactory.createEtchedBorder());

		jPanel6.setLayout(new GridBagLayout());
		jPanel6.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));

		lblZoom1.setFont(new Font("Arial", Font.BOLD, 10));
		lblZoom1.setText("Zoom");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		jPanel6.add(lblZoom1, gridBagConstraints);

		lblFilter1.setFont(new Font("Arial", Font.BOLD, 10));
		lblFilter1.setText("Filter");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		jPanel6.add(lblFilter1, gridBagConstraints);

		// Filter buttons sit side by side in the order Flat, CHRM, LPF, which matches indices 0, 1
		// and 2 in filterOptionChanged and updateFilterOption.
		jPanel7.setLayout(new BoxLayout(jPanel7, BoxLayout.X_AXIS));

		jtbFilterSel0.setFont(new Font("Arial", Font.BOLD, 10));
		jtbFilterSel0.setSelected(true);
		jtbFilterSel0.setText("Flat");
		bgFilter.add(jtbFilterSel0);
		jtbFilterSel0.setMargin(new Insets(1, 1, 1, 1));
		jtbFilterSel0.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbFilterSel0ActionPerformed(evt);
			}
		});

		jPanel7.add(jtbFilterSel0);

		jtbFilterSel1.setFont(new Font("Arial", Font.BOLD, 10));
		jtbFilterSel1.setText("CHRM");
		bgFilter.add(jtbFilterSel1);
		jtbFilterSel1.setMargin(new Insets(1, 1, 1, 1));
		jtbFilterSel1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbFilterSel1ActionPerformed(evt);
			}
		});

		jPanel7.add(jtbFilterSel1);

		jtbFilterSel2.setFont(new Font("Arial", Font.BOLD, 10));
		jtbFilterSel2.setText("LPF");
		bgFilter.add(jtbFilterSel2);
		jtbFilterSel2.setMargin(new Insets(1, 1, 1, 1));
		jtbFilterSel2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbFilterSel2ActionPerformed(evt);
			}
		});

		jPanel7.add(jtbFilterSel2);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jPanel6.add(jPanel7, gridBagConstraints);

		// The four zoom buttons fill the 2 by 2 grid row by row: Normal and Black on top, Middle
		// and White below, matching zoom options 0 to 3.
		jPanel1.setLayout(new GridLayout(2, 2));

		jtbZoomSel0.setFont(new Font("Arial", Font.BOLD, 10));
		jtbZoomSel0.setSelected(true);
		jtbZoomSel0.setText("Normal");
		bgZoom.add(jtbZoomSel0);
		jtbZoomSel0.setMargin(new Insets(1, 1, 1, 1));
		jtbZoomSel0.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbZoomSel0ActionPerformed(evt);
			}
		});

		jPanel1.add(jtbZoomSel0);

		jtbZoomSel1.setFont(new Font("Arial", Font.BOLD, 10));
		jtbZoomSel1.setText("Black");
		bgZoom.add(jtbZoomSel1);
		jtbZoomSel1.setMargin(new Insets(1, 1, 1, 1));
		jtbZoomSel1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbZoomSel1ActionPerformed(evt);
			}
		});

		jPanel1.add(jtbZoomSel1);

		jtbZoomSel2.setFont(new Font("Arial", Font.BOLD, 10));
		jtbZoomSel2.setText("Middle");
		bgZoom.add(jtbZoomSel2);
		jtbZoomSel2.setMargin(new Insets(1, 1, 1, 1));
		jtbZoomSel2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbZoomSel2ActionPerformed(evt);
			}
		});

		jPanel1.add(jtbZoomSel2);

		jtbZoomSel3.setFont(new Font("Arial", Font.BOLD, 10));
		jtbZoomSel3.setText("White");
		bgZoom.add(jtbZoomSel3);
		jtbZoomSel3.setMargin(new Insets(1, 1, 1, 1));
		jtbZoomSel3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jtbZoomSel3ActionPerformed(evt);
			}
		});

		jPanel1.add(jtbZoomSel3);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jPanel6.add(jPanel1, gridBagConstraints);

		// weighty 1.0 gives jPanel6's cell the spare height of jPanel5, and NORTH with
		// horizontal-only fill keeps the zoom and filter groups at the top instead of centred.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weighty = 1.0;
		jPanel5.add(jPanel6, gridBagConstraints);

		// Column 0 is set explicitly because jPanel2 and jPanel3 were added earlier at columns 1
		// and 2.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 0, 2);
		add(jPanel5, gridBagConstraints);

	}

	/**
	 * These small handlers only forward to one shared method per setting group, which then tells
	 * the buttons apart by event source.
	 */
	private void tfLineActionPerformed(ActionEvent evt) {
		lineChanged(evt);
	}

	private void jtbField1ActionPerformed(ActionEvent evt) {
		fieldChanged(evt);
	}

	private void jtbField0ActionPerformed(ActionEvent evt) {
		fieldChanged(evt);
	}

	// Drop all control references when removed from the hierarchy.
	private void formAncestorRemoved(AncestorEvent evt) {
		// After this every action handler returns early and formAncestorAdded disables the panel,
		// until setTarget supplies the controls again.
		_target = null;
		_Control = null;
		if (_ScopeRAI != null) {
			// The listener instance registered in updateVCPcontrol is handed back for removal
			// before the reference is dropped.
			_ScopeRAI.removeUpdateListener(myScopeRAUL);
			_ScopeRAI = null;
		}
	}

	// Enable the panel only when there is something to control.
	private void formAncestorAdded(AncestorEvent evt) {
		// Both the target and the waveform control are required; _ScopeRAI is optional and only
		// affects the field and line widgets.
		if (_target != null && _Control != null) {
			setChildrenEnabled(this, true);
			// Enable first, then sync: updateDisplay ends by disabling the field and line widgets
			// until the device reports, and a blanket enable run afterwards would undo that.
			updateDisplay();
			return;
		}
		// Without a target or control every child is disabled, the joystick buttons included.
		setChildrenEnabled(this, false);
	}

	private void jtbVMag1ActionPerformed(ActionEvent evt) {
		magChanged(evt);
	}

	private void jtbVMag0ActionPerformed(ActionEvent evt) {
		magChanged(evt);
	}

	private void jtbHMag1ActionPerformed(ActionEvent evt) {
		magChanged(evt);
	}

	private void jtbHMag0ActionPerformed(ActionEvent evt) {
		magChanged(evt);
	}

	private void btnPosResetActionPerformed(ActionEvent evt) {
		posChanged(evt);
	}

	private void jtbFilterSel2ActionPerformed(ActionEvent evt) {
		filterOptionChanged(evt);
	}

	private void jtbFilterSel1ActionPerformed(ActionEvent evt) {
		filterOptionChanged(evt);
	}

	private void jtbFilterSel0ActionPerformed(ActionEvent evt) {
		filterOptionChanged(evt);
	}

	private void jtbZoomSel1ActionPerformed(ActionEvent evt) {
		zoomOptionChanged(evt);
	}

	private void jtbZoomSel0ActionPerformed(ActionEvent evt) {
		zoomOptionChanged(evt);
	}

	private void jtbZoomSel2ActionPerformed(ActionEvent evt) {
		zoomOptionChanged(evt);
	}

	private void jtbZoomSel3ActionPerformed(ActionEvent evt) {
		zoomOptionChanged(evt);
	}

	/**
	 * Recursively enable or disable a container and all of its children.
	 */
	private void setChildrenEnabled(Container container, boolean bool) {
		if (container == null) {
			return;
		}
		// The container itself is toggled too, so the first call also changes this panel's own
		// enabled state.
		container.setEnabled(bool);
		Component[] comps = container.getComponents();
		for (int i = 0; i < comps.length; i++) {
			// Every JComponent is a Container, so Swing children take the recursive branch; only
			// non-container AWT components are set directly.
			if (comps[i] instanceof Container) {
				setChildrenEnabled((Container) comps[i], bool);
			}
			else {
				comps[i].setEnabled(bool);
			}
		}
	}

	/**
	 * Each ButtonGroup keeps one selection for its setting: H Mag, Field, V Mag, Zoom and Filter.
	 */
	private ButtonGroup bgHMag;

	private JoystickButton jbIllumGrat;

	private JToggleButton jtbZoomSel0;

	private ButtonGroup bgField;

	private JPanel jPanel4;

	private ButtonGroup bgVMag;

	private JoystickButton jbHMag;

	private JButton btnPosReset;

	private JTextField tfLine;

	private JLabel lblLine;

	private JPanel jPanel3;

	private JLabel lblPos;

	private JToggleButton jtbField1;

	private JToggleButton jtbVMag2;

	private JToggleButton jtbField0;

	private JToggleButton jtbZoomSel2;

	private JToggleButton jtbFilterSel1;

	private JLabel lblIllumTrace;

	private JPanel jPanel7;

	private JLabel lblZoom1;

	private ButtonGroup bgZoom;

	private JLabel lblIllumination;

	private JLabel lblFilter1;

	private JToggleButton jtbZoomSel1;

	private JToggleButton jtbZoomSel3;

	private JPanel jPanel2;

	private JPanel jPanel1;

	private JLabel lblIllumGrat;

	private JPanel jPanel6;

	private JToggleButton jtbHMag2;

	private JToggleButton jtbHMag0;

	private JLabel lblVMag;

	private JoystickButton jbVMag;

	private JToggleButton jtbFilterSel0;

	private JPanel jPanel5;

	private JToggleButton jtbFilterSel2;

	private ButtonGroup bgFilter;

	private JToggleButton jtbVMag1;

	private JLabel lblHMag;

	private JoystickButton jbIllumTrace;

	private JoystickButton jbPos;

	private JToggleButton jtbHMag1;

	private JLabel lblSource;

	private JToggleButton jtbVMag0;
	
	
	/**
	 * A single instance is kept in myScopeRAUL so the same object is registered and later removed.
	 * Each widget change is posted with invokeLater so it runs on the Swing event thread whichever
	 * thread delivers the callback.
	 */
	class MyAnalogScopeRAUL implements AnalogScopeRAUL {

		@Override
		public void deviceClosed() {
			// Closing the device puts the field and line widgets back in their disabled state, as
			// before the first report.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		            deactivateRcpControl();
				}
			});
		}

		@Override
		public void deviceOpened() {
		}

		@Override
		public void updateField(final int field) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		            // A field report re-enables both buttons; 0 selects Even and any other value
		            // selects Odd. setSelected fires no ActionEvent, so the reported field is not
		            // sent back through fieldChanged.
		            jtbField0.setEnabled(true);
		            jtbField1.setEnabled(true);
		            if (field == 0) {
		                jtbField0.setSelected(true);
		            }
		            else {
		                jtbField1.setSelected(true);
		            }
				}
			});
		}

		@Override
		public void updateLine(final int line) {		
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		            // The line is shown in decimal; setText fires no ActionEvent, so it is not
		            // sent back to the device through lineChanged.
		            lblLine.setEnabled(true);
		            tfLine.setEnabled(true);
		            tfLine.setText(String.valueOf(line));
				}
			});
		}

		/**
		 * Rate reports, like deviceOpened, leave the panel unchanged.
		 */
		@Override
		public void updateRate(int rate) {
		}		
	}	
    
    // Listener keeping the field and line components in sync with the VCP.
    private MyAnalogScopeRAUL myScopeRAUL = new MyAnalogScopeRAUL();
    
    /**
     * Update display components with values
     * from control source.
     */
    private void updateDisplay()
    {
    	// Each step reads _Control, so callers must have checked it is non-null, as
    	// formAncestorAdded does. The device step runs last and leaves the field and line widgets
    	// disabled until updateField or updateLine arrives.
    	updateZoomOption();
    	updateFilterOption();
    	updateMagOptions();
    	updateVCPcontrol();
    }

    /**
     * Init joystick buttons.
     */
    private void initJoystickButtons()
    {
    	// Each joystick keeps its own start value, captured on arming, inside its listener.
    	initMagJoystickButtons();
    	initPosJoystickButton();
    	initIntensityJoystickButtons();
    }
    
    /**
     * Update zoom option button.
     */
    private void updateZoomOption()
    {
    	// Zoom codes 0 to 3 select Normal, Black, Middle and White, and the group clears the
    	// others; any other code leaves the current selection as it is.
    	switch (_Control.getZoomOption())
    	{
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
    		
    	default:
    		break;
    	}
    }
    
    /**
     * Update filter option button.
     */
    private void updateFilterOption()
    {
    	// Filter codes 0 to 2 select Flat, CHRM and LPF; with no default case, other codes leave
    	// the buttons as they are.
    	switch (_Control.getFilterOption())
    	{
    	case 0:
    		jtbFilterSel0.setSelected(true);
    		break;
    		
    	case 1:
    		jtbFilterSel1.setSelected(true);
    		break;
    		
    	case 2:
    		jtbFilterSel2.setSelected(true);
    		break;
    	}
    }
    
    /**
     * Update button display for mag options.
     */
    private void updateMagOptions()
    {
    	double m;
    	
    	// Any other value, such as 1.5 left by a joystick drag, selects the hidden Var button,
    	// which leaves neither 1x nor 5x shown as pressed.
    	m = _Control.getHMag();
    	if (m == 1.0) {
    		jtbHMag0.setSelected(true);
    	}
    	else if (m == 5.0) {
    		jtbHMag1.setSelected(true);
    	}
    	else {
    		jtbHMag2.setSelected(true);
    	}
    	
    	m = _Control.getVMag();
    	// As for the horizontal check, only exact 1.0 or 5.0 picks a fixed button; 2.0 shows "Var".
    	if (m == 1.0) {
    		jtbVMag0.setSelected(true);
    	}
    	else if (m == 5.0) {
    		jtbVMag1.setSelected(true);
    	}
    	else {
    		jtbVMag2.setSelected(true);
    	}
    }

    /**
     * Update components for VCP control
     *
     */
    public void updateVCPcontrol() {
        // Start with the field and line widgets disabled; only updateField and updateLine
        // callbacks enable them again, so with no device interface they stay disabled.
        deactivateRcpControl();
        if (_ScopeRAI != null) {
                // The listener is added before queryAll so any callback the query triggers finds
                // it in place.
                _ScopeRAI.addUpdateListener(myScopeRAUL);
                _ScopeRAI.queryAll();
        }
    }

    /**
     * Deactivate components controlling the field and line settings.
     */
    private void deactivateRcpControl() {
        // Called at sync time and on deviceClosed; the ellipsis replaces the line number so a
        // stale value is not shown.
        lblLine.setEnabled(false);
        tfLine.setText("...");
        tfLine.setEnabled(false);
        jtbField0.setEnabled(false);
        jtbField1.setEnabled(false);
    }

    // Track line changes.
    private void lineChanged(ActionEvent evt) {
        // Edits are ignored while there is no active device interface.
        if (_ScopeRAI == null) {
            return;
        }

        // Only tfLine's listener calls this, so the source is always a JComponent here.
        JComponent jComp = (JComponent) evt.getSource();
        if (jComp == tfLine) {
            String tmp = tfLine.getText();
            try {
                // Text that is not a decimal int, such as the ellipsis, the placeholder or 12a, is
                // dropped silently; 525 sends setLine(525).
                _ScopeRAI.setLine(Integer.parseInt(tmp));
            }
            catch (NumberFormatException e) {
                return;
            }
        }
    }

    // Track field changes.
    private void fieldChanged(ActionEvent evt) {
        if (_ScopeRAI == null) {
            return;
        }

        JComponent jComp = (JComponent) evt.getSource();
        // Even sends field 0 and Odd field 1, the same coding that updateField reads back.
        if (jComp == jtbField0) {
            _ScopeRAI.setField(0);
        }
        else if (jComp == jtbField1) {
            _ScopeRAI.setField(1);
        }
    }
    
    /**
     * Maps the pressed zoom button to its index, 0 for Normal through 3 for White, and writes it
     * to the control; an unknown source writes nothing but still repaints.
     */
    protected void zoomOptionChanged(ActionEvent evt) {
    	if (_Control == null) {
    		return;
    	}
    	
        JComponent jComp = (JComponent) evt.getSource();
        if (jComp == jtbZoomSel0) {
        	_Control.setZoomOption(0);
        }
        else if (jComp == jtbZoomSel1) {
            _Control.setZoomOption(1);
        }
        else if (jComp == jtbZoomSel2) {
            _Control.setZoomOption(2);
        }
        else if (jComp == jtbZoomSel3) {
            _Control.setZoomOption(3);
        }
        
        // Repaint the viewer so the new setting shows; skipped when setTarget received no
        // Component.
        if (_target != null) {
        	_target.repaint();
        }
    }
    
    /**
     * Same pattern for filters: Flat 0, CHRM 1, LPF 2, then a repaint of the target.
     */
    protected void filterOptionChanged(ActionEvent evt) {
    	if (_Control == null) {
    		return;
    	}
    	
        JComponent jComp = (JComponent) evt.getSource();
        if (jComp == jtbFilterSel0) {
        	_Control.setFilterOption(0);
        }
        else if (jComp == jtbFilterSel1) {
            _Control.setFilterOption(1);
        }
        else if (jComp == jtbFilterSel2) {
            _Control.setFilterOption(2);
        }
        
        if (_target != null) {
        	_target.repaint();
        }
    }
   
    
    /**
     * Fixed magnification selections.
     */
    protected void magChanged(ActionEvent evt) {
    	if (_Control == null) {
    		return;
    	}
    	
        // Each fixed button sets one axis only: the V buttons set vertical magnification to 1.0 or
        // 5.0 and the H buttons the horizontal; the other axis keeps its value.
        JComponent jComp = (JComponent) evt.getSource();
        if (jComp == jtbVMag0) 
        {
        	_Control.setVMag(1.0);
        }
        else if (jComp == jtbVMag1) 
        {
        	_Control.setVMag(5.0);
        }
        else if (jComp == jtbHMag0) 
        {
        	_Control.setHMag(1.0);
        }
        else if (jComp == jtbHMag1) 
        {
        	_Control.setHMag(5.0);
        }
        
        if (_target != null) {
        	_target.repaint();
        }
    }
    
    /**
     * Only the Reset button reaches this; dragging the position joystick goes through its own
     * listener.
     */
    protected void posChanged(ActionEvent evt)
    {
       	if (_Control == null) {
    		return;
    	}
    	
        JComponent jComp = (JComponent) evt.getSource();
        if (jComp == btnPosReset) 
        {
        	// The position joystick reads the position from the control each time it is armed, so
        	// a drag after a reset starts from the reset point.
        	_Control.resetPos();
        }
        
        if (_target != null) {
        	_target.repaint();
        }
    }
    
    
    /**
     * Init magnification joystick buttons.
     */
    private void initMagJoystickButtons()
    {
        // Magnification is scaled from the value captured at arming, not accumulated per event:
        // each move recomputes from origMagFactor, so the joystick offset acts as a percentage
        // change from the start.
        jbHMag.addJoystickListener(
                new JoystickListener() {
                    private double origMagFactor;
                    private double finalMagFactor;
                    public void joystickMoved(JoystickEvent event) {
                    	if (_Control == null) {
                    		return;
                    	}
                    	
                    	// Index 0 of the int[] offset is the horizontal component. The factor is
                    	// orig * (1 + x/100): with orig 2.0, x = 50 gives 3.0, x = -50 gives 1.0,
                    	// and x = -100 or below gives zero or less and hits the floor.
                    	int newValue = ((int[]) event.getNewValue())[0];
                        finalMagFactor = origMagFactor * ((newValue/100.0)+1.0);
                        // The 0.01 floor keeps the factor positive when a large negative offset
                        // would give zero or a negative magnification.
                        if (finalMagFactor < 0.01)
                        {
                        	finalMagFactor = 0.01;
                        }
                        
                        _Control.setHMag(finalMagFactor);
                        if (_target != null) {
                        	_target.repaint();
                        }
                       
                    }

                    public void joystickArmed(JoystickEvent event) {
                      	if (_Control == null) {
                    		return;
                    	}
                    	// Arming selects Var because a drag produces values other than 1.0 or 5.0;
                    	// the start value is read before any move arrives.
                    	jtbHMag2.setSelected(true);
                        origMagFactor = _Control.getHMag();
                        finalMagFactor = origMagFactor;
                    }

                    public void joystickDisarmed(JoystickEvent event) {
                      	if (_Control == null) {
                    		return;
                    	}
                      	// Disarming re-applies the last value computed by joystickMoved, or the value
                      	// captured on arming when there was no move.
                      	_Control.setHMag(finalMagFactor);
                        if (_target != null) {
                        	_target.repaint();
                        }
                    }
                });

        jbVMag.addJoystickListener(
                new JoystickListener() {
                    private double origMagFactor;
                    private double finalMagFactor;
                    public void joystickMoved(JoystickEvent event) {
                    	if (_Control == null) {
                    		return;
                    	}
                    	
                    	// Flip the vertical direction so up is down and down is up
                    	int newValue = -((int[]) event.getNewValue())[1];
                        // Example: with orig 1.0, a y offset of 30 is negated to -30 and gives
                        // 0.7, while -30 gives 1.3.
                        finalMagFactor = origMagFactor * ((newValue/100.0)+1.0);
                        if (finalMagFactor < 0.01)
                        {
                        	finalMagFactor = 0.01;
                        }
                        
                        _Control.setVMag(finalMagFactor);
                        if (_target != null) {
                        	_target.repaint();
                        }
                       
                    }

                    public void joystickArmed(JoystickEvent event) {
                      	if (_Control == null) {
                    		return;
                    	}
                    	jtbVMag2.setSelected(true);
                        origMagFactor = _Control.getVMag();
                        finalMagFactor = origMagFactor;
                    }

                    public void joystickDisarmed(JoystickEvent event) {
                      	if (_Control == null) {
                    		return;
                    	}
                      	_Control.setVMag(finalMagFactor);
                        if (_target != null) {
                        	_target.repaint();
                        }
                    }
                });
    	
    }
    
    /**
     * Init positioning joystick button.
     */
    private void initPosJoystickButton()
    {
        // Position works like magnification: each move sets the armed start plus the offset, in
        // the offset's own units.
        jbPos.addJoystickListener(
                new JoystickListener() {
                    private double[] origPos = new double[2];
                    private double[] finalPos = new double[2];
                    public void joystickMoved(JoystickEvent event) {
                       	if (_Control == null) {
                    		return;
                    	}
                    	int[] newValue = (int[]) event.getNewValue();
                    	
                    	// Modifier bit value 2 keeps the vertical coordinate fixed and bit value 1
                    	// the horizontal; bit 2 is tested first, so with both set only horizontal
                    	// moves. From start (10, 20) and offset (5, -3): modifiers 2 give (15,
                    	// 20), 1 give (10, 17), 0 give (15, 17), 3 give (15, 20).
                    	if ((event.getModifiers()&2) != 0)
                    	{
                            finalPos[0] = origPos[0] + newValue[0];
                            finalPos[1] = origPos[1];                    		                    		
                    	}
                    	else if ((event.getModifiers()&1) != 0)
                    	{
	                		finalPos[0] = origPos[0];
	                		finalPos[1] = origPos[1] + newValue[1];                    		                    		
                    	}
                    	else
                    	{
                    		finalPos[0] = origPos[0] + newValue[0];
                    		finalPos[1] = origPos[1] + newValue[1];
                    	}
                    	
                    	_Control.setPos(finalPos[0], finalPos[1]);
                        if (_target != null) {
                        	_target.repaint();
                        }
                      
                    }

                    public void joystickArmed(JoystickEvent event) 
                    {
                      	if (_Control == null) {
                    		return;
                    	}
                    	
                        // origPos is passed to getPos and then read as the start position;
                        // finalPos starts equal to it so a disarm without movement re-applies the
                        // start.
                        _Control.getPos(origPos);
                        finalPos[0] = origPos[0];
                        finalPos[1] = origPos[1];
                    }

                    public void joystickDisarmed(JoystickEvent event) {
                       	if (_Control == null) {
                    		return;
                    	}
                       	_Control.setPos(finalPos[0], finalPos[1]);
                        if (_target != null) {
                        	_target.repaint();
                        }
                     }
                });
    }
    
    /**
     * Init intensity adjust joystick buttons.
     */
    private void initIntensityJoystickButtons()
    {
        // Intensity moves opposite to the vertical offset, relative to the value captured at
        // arming, and is clamped to the range 0.0 to 1.0.
        jbIllumTrace.addJoystickListener(
                new JoystickListener() {
            		private static final float INTENSITY_STEP = 0.02f;
                    private float origIntensity;
                    public void joystickMoved(JoystickEvent event) {
                    	int newValue = ((int[]) event.getNewValue())[1];
                    	// Trace uses 0.02 per offset unit: start 0.5 with y = 10 gives 0.3, and y
                    	// = -40 gives 1.3, clamped to 1.0.
                    	float newIntensity = origIntensity - (newValue * INTENSITY_STEP);
                    	if (newIntensity < 0.0f)
                    	{
                    		newIntensity = 0.0f;
                    	}
                    	else if (newIntensity > 1.0f)
                    	{
                    		newIntensity = 1.0f;
                    	}
                    	_Control.setTraceIntensity(newIntensity);
                        if (_target != null) {
                        	_target.repaint();
                        }                       
                    }

                    public void joystickArmed(JoystickEvent event) 
                    {
                        // Captured once per arming; every move recomputes from this value rather
                        // than from the previous move.
                        origIntensity = _Control.getTraceIntensity();
                    }

                    // Nothing to do on disarm, since the last move already wrote the intensity.
                    public void joystickDisarmed(JoystickEvent event) {
                    }
                });
        
        jbIllumGrat.addJoystickListener(
                new JoystickListener() {
		    		// Graticule uses half the trace step: start 0.5 with y = 10 gives 0.4, and y =
		    		// 60 gives -0.1, clamped to 0.0.
		    		private static final float INTENSITY_STEP = 0.01f;
                    private float origIntensity;
                    public void joystickMoved(JoystickEvent event) {
                    	int newValue = ((int[]) event.getNewValue())[1];
                    	float newIntensity = origIntensity - (newValue * INTENSITY_STEP);                    	
                    	if (newIntensity < 0.0f)
                    	{
                    		newIntensity = 0.0f;
                    	}
                    	else if (newIntensity > 1.0f)
                    	{
                    		newIntensity = 1.0f;
                    	}
                    	_Control.setGraticuleIntensity(newIntensity);
                        if (_target != null) {
                        	_target.repaint();
                        }                       
                    }

                    public void joystickArmed(JoystickEvent event) 
                    {
                        origIntensity = _Control.getGraticuleIntensity();
                    }

                    public void joystickDisarmed(JoystickEvent event) {
                    }
                });
    }
}
