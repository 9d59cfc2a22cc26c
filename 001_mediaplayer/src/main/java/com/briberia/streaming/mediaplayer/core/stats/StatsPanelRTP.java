package com.briberia.streaming.mediaplayer.core.stats;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel of statistics relating to the current stream url.
 */
public class StatsPanelRTP extends JPanel
{

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	private JTextField textFieldRTP = new JTextField();

	/**
	 * Create the read-only source field and lay it out.
	 */
	public StatsPanelRTP()
	{
		// The dashes stay as a placeholder until StatsFrame.setStatsSource supplies a stream name.
		textFieldRTP.setText ("--------------------");
		textFieldRTP.setColumns (20);
		textFieldRTP.setEditable (false);

		JPanel fieldPane = new JPanel (new GridLayout (0, 1));
		fieldPane.add (textFieldRTP);

		setBorder (BorderFactory.createTitledBorder ("RTP Source"));
		add (fieldPane, BorderLayout.CENTER);

	}

	/**
	 * Call on the event dispatch thread; StatsFrame wraps its call in invokeLater.
	 */
	public void setText (String in_text)
	{
		textFieldRTP.setText (in_text);
	}

}
