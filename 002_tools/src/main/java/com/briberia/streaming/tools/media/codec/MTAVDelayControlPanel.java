/*
 * AWT panel that lets a user enter a new audio/video delay for an MTAVDelayControl and commit it.
 * The constructor lays out the fields and fills the read-only current value from the owner. The
 * Commit button's listener calls delayUpdate, which parses the adjustment text, pushes it to the
 * owner and refreshes the current field. When the owner has a preference key, delayUpdate also
 * stores non-negative values under PATH_DELAYS.
 */
package com.briberia.streaming.tools.media.codec;

import com.briberia.common.util.PreferencesFacade;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MTAVDelayControlPanel extends Panel {
	
	private static final long serialVersionUID = 1L;

	private static final String PATH_DELAYS = "miranda/icontrol/delays";

	Panel avDelayPanel;
	TextField avDelayTextFieldAdjust;
	TextField avDelayTextFieldCurrent;
	Button commitButton;
	MTAVDelayControl owner;

	private void delayUpdate() {

		String text = avDelayTextFieldAdjust.getText();
		// new Long throws NumberFormatException on empty or non-numeric text, before the owner is
		// changed.
		long delayMs = new Long(text);
		owner.setAVDelayInMs((int)delayMs);
		updateDelayText(delayMs);
		
		String prefKey = owner.getPreferenceKey();
		// Negative delays are still applied and shown but not saved; a null key skips saving.
		if (prefKey != null && delayMs >= 0)
		{
			PreferencesFacade prefs = PreferencesFacade.getInstance();
			prefs.putInt(PATH_DELAYS, prefKey, (int)delayMs);
		}
	}

	public void updateDelayText(long delayMs) {
		avDelayTextFieldCurrent.setText(new Long(delayMs).toString());
	}

	public MTAVDelayControlPanel(MTAVDelayControl inOwner)
	{
		super(new BorderLayout());

		owner = inOwner;
		avDelayPanel = null;
		avDelayTextFieldCurrent = null;

		setName("AV delay");
		avDelayPanel = new Panel(new FlowLayout());
		avDelayPanel.add(new Label("Adjustment"));
		avDelayTextFieldAdjust = new TextField(15);
		avDelayTextFieldAdjust.setEnabled(true);
		avDelayPanel.add(avDelayTextFieldAdjust);
		avDelayPanel.add(new Label("Current"));
		avDelayPanel.add(avDelayTextFieldCurrent = new TextField(10));
		avDelayTextFieldCurrent.setEnabled(false);
		avDelayPanel.add(commitButton = new Button("Commit"));

		updateDelayText(owner.getAVDelayInMs());
		commitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				MTAVDelayControlPanel.this.delayUpdate();
			}});
		add(new Label("Ajust AV sync delay in milliseconds"), BorderLayout.NORTH);
		add(avDelayPanel, BorderLayout.CENTER);
		setVisible(true);


	}
}
