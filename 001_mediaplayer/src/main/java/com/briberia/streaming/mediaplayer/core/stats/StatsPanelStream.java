package com.briberia.streaming.mediaplayer.core.stats;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * GUI panel to handle statistics for video stream.
 */
public class StatsPanelStream extends JPanel
{

	private static final long serialVersionUID = 1L;

	/*
	 * labels
	 */
	private static String strBitRate     = "Bit rate (kbps)";
	private static String strBitRateAvg  = "Bit rate average";
	private static String strFrameRate   = "Frame rate";
	private static String strSkipPack    = "Skipped packets";
	private static String strAvgProcTime = "Processing time";
	private static String strAvgProcRate = "Processing rate";
	private static String strCodec       = "Codec";
	private static String strSizeSource  = "Size (source)";
	private static String strSizeTarget  = "Size (target)";
	private static String strInterlacing = "Interlacing";

	/*
	 * GUI components
	 */
	private JLabel labelBitRate;
	private JLabel labelBitRateAvg;
	private JLabel labelFrameRate;
	private JLabel labelSkipPack;
	private JLabel labelAvgProcTime;
	private JLabel labelAvgProcRate;
	private JLabel labelCodec;
	private JLabel labelSizeSource;
	private JLabel labelSizeTarget;
	private JLabel labelInterlacing;

	private JFormattedTextField textFieldBitRate;
	private JFormattedTextField textFieldBitRateAvg;
	private JFormattedTextField textFieldFrameRate;
	private JFormattedTextField textFieldSkipPack;
	private JFormattedTextField textFieldAvgProcTime;
	private JFormattedTextField textFieldAvgProcRate;
	private JTextField textFieldCodec;
	private JTextField textFieldSizeSource;
	private JTextField textFieldSizeTarget;
	private JTextField textFieldInterlacing;

	/*
	 * formats
	 */
	private NumberFormat digitFormat;
	private NumberFormat integerFormat;

	/**
	 * Constructor.
	 */
	public StatsPanelStream()
	{
		super();

		// set up the text field formats
		setUpFormats();

		//
		// create the components
		//

		labelBitRate      = new JLabel(strBitRate);
		labelBitRateAvg   = new JLabel(strBitRateAvg);
		labelFrameRate    = new JLabel(strFrameRate);
		labelSkipPack     = new JLabel(strSkipPack);
		labelAvgProcTime  = new JLabel(strAvgProcTime);
		labelAvgProcRate  = new JLabel(strAvgProcRate);
		labelCodec        = new JLabel(strCodec);
		labelSizeSource   = new JLabel(strSizeSource);
		labelSizeTarget   = new JLabel(strSizeTarget);
		labelInterlacing  = new JLabel(strInterlacing);

		// Each display field is read-only. It starts with a value of the type its setter later
		// supplies: Double for the two-decimal fields, Integer for counts.
		textFieldBitRate = new JFormattedTextField(digitFormat);
		textFieldBitRate.setValue(new Double(0.0));
		textFieldBitRate.setColumns(10);
		textFieldBitRate.setEditable(false);

		textFieldBitRateAvg = new JFormattedTextField(digitFormat);
		textFieldBitRateAvg.setValue(new Double(0.0));
		textFieldBitRateAvg.setColumns(10);
		textFieldBitRateAvg.setEditable(false);

		textFieldFrameRate = new JFormattedTextField(digitFormat);
		textFieldFrameRate.setValue(new Double(0.0));
		textFieldFrameRate.setColumns(10);
		textFieldFrameRate.setEditable(false);

		// Skipped packets and processing time hold Integer values and are shown with
		// integerFormat, without forced decimals.
		textFieldSkipPack = new JFormattedTextField(integerFormat);
		textFieldSkipPack.setValue(new Integer(0));
		textFieldSkipPack.setColumns(10);
		textFieldSkipPack.setEditable(false);

		textFieldAvgProcTime = new JFormattedTextField(integerFormat);
		textFieldAvgProcTime.setValue(new Integer(0));
		textFieldAvgProcTime.setColumns(10);
		textFieldAvgProcTime.setEditable(false);

		textFieldAvgProcRate = new JFormattedTextField(digitFormat);
		textFieldAvgProcRate.setValue(new Double(0.0));
		textFieldAvgProcRate.setColumns(10);
		textFieldAvgProcRate.setEditable(false);

		textFieldCodec = new JTextField();
		// clear() restores this same single-space text.
		textFieldCodec.setText(" ");
		textFieldCodec.setColumns(10);
		textFieldCodec.setEditable(false);

		textFieldSizeSource = new JTextField();
		textFieldSizeSource.setText(" ");
		textFieldSizeSource.setColumns(10);
		textFieldSizeSource.setEditable(false);

		textFieldSizeTarget = new JTextField();
		textFieldSizeTarget.setText(" ");
		textFieldSizeTarget.setColumns(10);
		textFieldSizeTarget.setEditable(false);

		textFieldInterlacing = new JTextField();
		textFieldInterlacing.setText(" ");
		textFieldInterlacing.setColumns(10);
		textFieldInterlacing.setEditable(false);

		// Binding each label to its field lets the label's mnemonic and accessibility information
		// refer to that field.
		labelBitRate.setLabelFor(textFieldBitRate);
		labelBitRateAvg.setLabelFor(textFieldBitRateAvg);
		labelFrameRate.setLabelFor(textFieldFrameRate);
		labelSkipPack.setLabelFor(textFieldSkipPack);
		labelAvgProcTime.setLabelFor(textFieldAvgProcTime);
		labelAvgProcRate.setLabelFor(textFieldAvgProcRate);
		labelCodec.setLabelFor(textFieldCodec);
		labelSizeSource.setLabelFor(textFieldSizeSource);
		labelSizeTarget.setLabelFor(textFieldSizeTarget);
		labelInterlacing.setLabelFor(textFieldInterlacing);

		// create sub-panels
		JPanel labelPaneStream = new JPanel(new GridLayout(10, 1, 0, 5));
		labelPaneStream.add(labelCodec);
		labelPaneStream.add(labelBitRate);
		labelPaneStream.add(labelBitRateAvg);
		labelPaneStream.add(labelFrameRate);
		labelPaneStream.add(labelSkipPack);
		labelPaneStream.add(labelAvgProcTime);
		labelPaneStream.add(labelAvgProcRate);
		labelPaneStream.add(labelSizeSource);
		labelPaneStream.add(labelSizeTarget);
		labelPaneStream.add(labelInterlacing);

		// create sub-panels
		JPanel fieldPaneStream = new JPanel(new GridLayout(10, 1, 0, 1));
		fieldPaneStream.add(textFieldCodec);
		fieldPaneStream.add(textFieldBitRate);
		fieldPaneStream.add(textFieldBitRateAvg);
		fieldPaneStream.add(textFieldFrameRate);
		fieldPaneStream.add(textFieldSkipPack);
		fieldPaneStream.add(textFieldAvgProcTime);
		fieldPaneStream.add(textFieldAvgProcRate);
		fieldPaneStream.add(textFieldSizeSource);
		fieldPaneStream.add(textFieldSizeTarget);
		fieldPaneStream.add(textFieldInterlacing);

		//
		// layout the components
		//

		// create panel
		setBorder(BorderFactory.createTitledBorder("Stream"));
		add(labelPaneStream, BorderLayout.WEST);
		add(fieldPaneStream, BorderLayout.LINE_END);

	} // end method
	
	/**
	 * Clear all data in GUI.
	 */
	public void clear()
	{
		textFieldCodec.setText(" ");
		textFieldBitRate.setValue(new Double(0.0));
		textFieldBitRate.setValue(new Double(0.0));
		textFieldBitRateAvg.setValue(new Double(0.0));
		textFieldFrameRate.setValue(new Double(0.0));
		textFieldSkipPack.setValue(new Integer(0));
		textFieldAvgProcTime.setValue(new Integer(0));
		textFieldAvgProcRate.setValue(new Double(0.0));
		textFieldSizeSource.setText(" ");
		textFieldSizeTarget.setText(" ");
		textFieldInterlacing.setText(" ");
	} // end method

	/**
	 * Set value for codec field.
	 * 
	 * @param in_value codec value
	 */
	public void setCodec(String in_value)
	{
		textFieldCodec.setText(in_value);
	} // end method
	
	/**
	 * Set value for bit rate field (in kbps).
	 * 
	 * @param in_value bit rate value
	 */
	public void setBitRate(double in_value)
	{
		// The value is shown through digitFormat, so it always shows at least two decimals.
		textFieldBitRate.setValue(new Double(in_value));
	} // end method
	
	/**
	 * Set value for average bit rate field.
	 * 
	 * @param in_value avg bit rate value
	 */
	public void setBitRateAvg(double in_value)
	{
		textFieldBitRateAvg.setValue(new Double(in_value));
	} // end method
	
	/**
	 * Set value for frame rate field.
	 * 
	 * @param in_value frame rate value
	 */
	public void setFrameRate(double in_value)
	{
		textFieldFrameRate.setValue(new Double(in_value));
	} // end method
	
	/**
	 * Set value for skipped packets field.
	 * 
	 * @param in_value skipped packets value
	 */
	public void setSkipPack(int in_value)
	{
		// Shown through integerFormat, so large counts get the locale's grouping separators.
		textFieldSkipPack.setValue(new Integer(in_value));
	} // end method

	/**
	 * Set value for average processing time field.
	 * 
	 * @param in_value avg processing time
	 */
	public void setAvgProcTime(int in_value)
	{
		textFieldAvgProcTime.setValue(new Integer(in_value));
	} // end method

	/**
	 * Set value for average processing rate field.
	 * 
	 * @param in_value avg processing rate
	 */
	public void setAvgProcRate(double in_value)
	{
		textFieldAvgProcRate.setValue(new Double(in_value));
	} // end method
	

	/**
	 * Set value for Source size field.
	 * 
	 * @param in_value source size
	 */
	public void setSizeSource(String in_value)
	{
		textFieldSizeSource.setText(in_value);
	} // end method

	/**
	 * Set value for Target size field.
	 * 
	 * @param in_value target size
	 */
	public void setSizeTarget(String in_value)
	{
		textFieldSizeTarget.setText(in_value);
	} // end method

	
	/**
	 * Set value for Interlacing field.
	 * 
	 * @param in_value interlacing
	 */
	public void setInterlacing(String in_value)
	{
		textFieldInterlacing.setText(in_value);
	} // end method

	
	/**
	 * Set up the number formats of the text fields.
	 */
	private void setUpFormats()
	{
		// digit format
		digitFormat = NumberFormat.getNumberInstance();
		// Default-locale number format with at least two and at most three decimals. In an English
		// locale, 1234.5 shows as "1,234.50" and 1.23456 as "1.235".
		digitFormat.setMinimumFractionDigits(2);
		
		// set up the integer format
		integerFormat = NumberFormat.getNumberInstance();
		
	} // end method
	
} // end class
