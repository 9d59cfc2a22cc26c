/*
 * AWT panel for editing a StreamBufferControl's delay: an editable adjustment field, a read-only
 * current field and a Commit button. Commit parses the adjustment text, pushes it to the owner,
 * shows it as current and, when the owner has a preference key and the value is non-negative,
 * stores it in preferences. The current field starts with the owner's delay.
 */
package com.briberia.streaming.tools.media.protocol.tcp;

import com.briberia.common.util.PreferencesFacade;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Simple panel for buffer delay UI
 */
public class StreamBufferControlPanel extends java.awt.Panel {		
	private static final long serialVersionUID = 1L;
	
	/**
	 * Preferences node under which delays are stored, keyed by the owner's preference key.
	 */
	public static final String PATH_STREAM_TCP_DELAYS = "miranda/icontrol/tcp_buffer_delays";
	Panel streamBufferDelayPanel;
	TextField streamBufferDelayTextFieldAdjust;
	TextField streamBufferDelayTextFieldCurrent;
	Button bb;
	StreamBufferControl     owner;
	
	private void delayUpdate() {
		String s = streamBufferDelayTextFieldAdjust.getText();
		// Non-numeric text throws NumberFormatException inside the button listener, and the int
		// cast below truncates values outside the int range.
		long b = new Long(s).longValue();
		owner.setBufferDelayInMs((int) b);
		updateDelayText(b);
		
		String prefKey = owner.getPreferenceKey();
		// Negative delays are applied but never persisted.
		if(prefKey != null && b >= 0){
			PreferencesFacade prefs = PreferencesFacade.getInstance();
			prefs.putInt(PATH_STREAM_TCP_DELAYS, prefKey, (int) b);
		}
	}
	
	public void updateDelayText(long b){
		streamBufferDelayTextFieldCurrent.setText(new Long(b).toString());
	}
	
	public StreamBufferControlPanel(StreamBufferControl inOwner){
		
		super(new BorderLayout());
		owner = inOwner;
		streamBufferDelayPanel = null;
		streamBufferDelayTextFieldCurrent = null;
		setName("Stream buffer delay");
		streamBufferDelayPanel = new Panel(new FlowLayout());
		streamBufferDelayPanel.add(new Label("Adjustment"));
		streamBufferDelayTextFieldAdjust = new TextField(15);
		streamBufferDelayTextFieldAdjust.setEnabled(true);
		streamBufferDelayPanel.add(streamBufferDelayTextFieldAdjust);
		streamBufferDelayPanel.add(new Label("Current"));
		streamBufferDelayPanel.add(streamBufferDelayTextFieldCurrent = new TextField(10));
		streamBufferDelayTextFieldCurrent.setEnabled(false);
		streamBufferDelayPanel.add(bb = new Button("Commit"));
		updateDelayText(owner.getBufferDelayInMs());

		bb.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {delayUpdate();}});

    	add(new Label("Ajust stream buffer delay in milliseconds"),BorderLayout.NORTH);
    	add(streamBufferDelayPanel,BorderLayout.CENTER);
    	
		setVisible(true);
	}
	
	
}
