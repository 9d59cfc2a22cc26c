/*
 * Builds a read-only panel of five integer counters, each a label paired with a formatted text
 * field. Callers set the counters one field at a time through the setters, or reset all of them to
 * zero through clear. The panel only shows what it is given and does no counting of its own.
 */
package com.briberia.streaming.mediaplayer.core.stats;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel of statistics relating to network issues. Statistics reported:
 *  Packets lost
 *  Packets invalid
 *  Packets duplicate
 *  Packets out of order
 *  Packets processed
 */
public class StatsPanelNetwork extends JPanel
{
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * Label texts, each used once when the labels are built in the constructor.
	 */
	private static String strNetLost = "Lost";
	private static String strNetInvalid = "Invalid";
	private static String strNetDup = "Duplicate";
	private static String strNetOut = "Out of order";
	private static String strNetProcessed = "Processed";

	private JLabel labelNetLost;
	private JLabel labelNetInvalid;
	private JLabel labelNetDup;
	private JLabel labelNetOut;
	private JLabel labelNetProcessed;

	private JFormattedTextField textFieldNetLost;
	private JFormattedTextField textFieldNetInvalid;
	private JFormattedTextField textFieldNetDup;
	private JFormattedTextField textFieldNetOut;
	private JFormattedTextField textFieldNetProcessed;

	private NumberFormat digitFormat;
	private NumberFormat integerFormat;

	/**
	 * Create the GUI and lay it out.
	 */
	public StatsPanelNetwork()
	{
		// Must run before the fields are created, because each field is built with integerFormat.
		setUpFormats();

		labelNetLost = new JLabel (strNetLost);
		labelNetInvalid = new JLabel (strNetInvalid);
		labelNetDup = new JLabel (strNetDup);
		labelNetOut = new JLabel (strNetOut);
		labelNetProcessed = new JLabel (strNetProcessed);

		// Each field starts at zero, is ten columns wide, and is not editable, so only the setters
		// change it. integerFormat is the default-locale number format, so in an English locale
		// 12345 shows grouped as 12,345.
		textFieldNetLost = new JFormattedTextField (integerFormat);
		textFieldNetLost.setValue (new Integer(0));
		textFieldNetLost.setColumns(10);
		textFieldNetLost.setEditable (false);
		textFieldNetInvalid = new JFormattedTextField (integerFormat);
		textFieldNetInvalid.setValue (new Integer(0));
		textFieldNetInvalid.setColumns(10);
		textFieldNetInvalid.setEditable (false);
		textFieldNetDup = new JFormattedTextField (integerFormat);
		textFieldNetDup.setValue (new Integer(0));
		textFieldNetDup.setColumns(10);
		textFieldNetDup.setEditable (false);
		textFieldNetOut = new JFormattedTextField (integerFormat);
		textFieldNetOut.setValue (new Integer(0));
		textFieldNetOut.setColumns(10);
		textFieldNetOut.setEditable (false);
		textFieldNetProcessed = new JFormattedTextField (integerFormat);
		textFieldNetProcessed.setValue (new Integer(0));
		textFieldNetProcessed.setColumns(10);
		textFieldNetProcessed.setEditable (false);

		// Ties each label to its field for accessibility.
		labelNetLost.setLabelFor (textFieldNetLost);
		labelNetInvalid.setLabelFor (textFieldNetInvalid);
		labelNetDup.setLabelFor (textFieldNetDup);
		labelNetOut.setLabelFor (textFieldNetOut);
		labelNetProcessed.setLabelFor (textFieldNetProcessed);

		// Two single-column grids of five rows, filled in the same order so each label lines up
		// with its field; the label grid uses a 5-pixel vertical gap and the field grid a 1-pixel
		// gap.
		JPanel labelPaneNetwork = new JPanel(new GridLayout(5, 1, 0, 5));
		labelPaneNetwork.add (labelNetLost);
		labelPaneNetwork.add (labelNetInvalid);
		labelPaneNetwork.add (labelNetDup);
		labelPaneNetwork.add (labelNetOut);
		labelPaneNetwork.add (labelNetProcessed);
		JPanel fieldPaneNetwork = new JPanel(new GridLayout(5, 1, 0, 1));
		fieldPaneNetwork.add (textFieldNetLost);
		fieldPaneNetwork.add (textFieldNetInvalid);
		fieldPaneNetwork.add (textFieldNetDup);
		fieldPaneNetwork.add (textFieldNetOut);
		fieldPaneNetwork.add (textFieldNetProcessed);

		setBorder (BorderFactory.createTitledBorder( "Network"));
		add (labelPaneNetwork, BorderLayout.WEST);
		add (fieldPaneNetwork, BorderLayout.LINE_END);

	}

	/**
	 * Restores the same all-zero state the constructor sets up.
	 */
	public void clear()
	{
		textFieldNetLost.setValue (new Integer(0));
		textFieldNetInvalid.setValue (new Integer(0));
		textFieldNetDup.setValue (new Integer(0));
		textFieldNetOut.setValue (new Integer(0));
		textFieldNetProcessed.setValue (new Integer(0));
	}
	/**
	 * Each setter replaces one field's value; the frame passes values already truncated from
	 * doubles.
	 */
	public void setNetLost (int in_value)
	{
		textFieldNetLost.setValue (new Integer (in_value));
	}
	public void setNetInvalid (int in_value)
	{
		textFieldNetInvalid.setValue (new Integer (in_value));
	}
	public void setNetDup (int in_value)
	{
		textFieldNetDup.setValue (new Integer (in_value));
	}
	public void setNetOut (int in_value)
	{
		textFieldNetOut.setValue (new Integer (in_value));
	}
	public void setNetProcessed (int in_value)
	{
		textFieldNetProcessed.setValue (new Integer (in_value));
	}

	/**
	 * digitFormat shows at least two decimals, so 3 appears as 3.00; integerFormat keeps the
	 * default fraction settings.
	 */
	private void setUpFormats()
	{
		digitFormat = NumberFormat.getNumberInstance();
		digitFormat.setMinimumFractionDigits(2);
		integerFormat = NumberFormat.getNumberInstance();
	}

}
