/*
 * Shows live streaming statistics in a fixed-size window that stacks a source panel, a stream
 * panel and a network panel. Polling follows visibility: showing the frame clears the panels and
 * gives the stored source to a StatsPoller, and hiding it gives the poller null. The poller
 * reports through StatsPollerReceiver, which sorts named entries into figures on the calling
 * thread, keeps a rolling bit-rate average, and posts the panel updates to the Swing event thread.
 * setStatsSource must be called before the frame is shown for that source to be polled.
 */
package com.briberia.streaming.mediaplayer.core.stats;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Stream Statistics frame. Allows users to "Calculate" and display a number RTP streaming statistics
 */
public class StatsFrame extends JFrame
{

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/** Panel responsible for displaying the current RTP source */
	private StatsPanelRTP statsPanRTP = new StatsPanelRTP();

	/** Panel responsible for displaying the current RTP Stream statistics */
	private StatsPanelStream statsPanStrm = new StatsPanelStream();

	/** Panel responsible for displaying the current RTP Network statistics */
	private StatsPanelNetwork statsPanNet = new StatsPanelNetwork();

	/**
	 * The only poller for this frame; its listener is registered once in the constructor, and its
	 * source changes as the frame is shown and hidden.
	 */
	private final StatsPoller statsPoller = new StatsPoller();
	/**
	 * Source given to the poller each time the frame is shown; it is null until setStatsSource is
	 * called, and null again after stopPollingStats.
	 */
	private StatsPolling statsPollingSource = null;

	private String streamSourceName;

	/**
	 * Rolling average of the last ten bit-rate readings; a fresh one replaces it each time the
	 * frame is shown.
	 */
	BitRateAverage bitRateAverage = new BitRateAverage();

	/**
	 * Creates new form StatsFrame
	 */
	public StatsFrame()
	{
		super ("Miranda Stream Statistics");

		// By default closing only hides the frame; the window listener below also disposes it.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		JPanel mainPane = new JPanel();
		mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));
		mainPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mainPane.add(Box.createRigidArea(new Dimension(0, 5)));
		mainPane.add(statsPanRTP);
		mainPane.add(Box.createRigidArea(new Dimension(0, 5)));
		mainPane.add(statsPanStrm);
		mainPane.add(Box.createRigidArea(new Dimension(0, 5)));
		mainPane.add(statsPanNet);
		// Glue takes any spare height below the three panels.
		mainPane.add(Box.createGlue());
		mainPane.setOpaque(true);
		setContentPane(mainPane);
		setResizable(false);

        // Closing hides and then disposes; hiding fires componentHidden, which stops polling.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // This visibility listener drives polling: it starts when the frame is shown and stops
        // when it is hidden.
        addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent evt) {
                formComponentHidden(evt);
            }
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

		pack();

		// Registered once, so every poll result reaches a single receiver for the whole life of
		// the frame.
		statsPoller.addStatsPollerListener(new StatsPollerReceiver());
	}

	private void formComponentHidden(ComponentEvent evt) {
		statsPoller.setCurrentSource(null);					// stop polling
	}

	/**
	 * Old figures and the bit-rate average are cleared first so values from a previous source are
	 * not shown before the first poll arrives.
	 */
	private void formComponentShown(ComponentEvent evt) {
		statsPanStrm.clear();
		statsPanNet.clear();
		bitRateAverage = new BitRateAverage();
		statsPoller.setCurrentSource(statsPollingSource);	// start polling
	}

	private void formWindowClosing(WindowEvent evt) {
		setVisible(false);
		dispose();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[])
	{
		// Builds and shows a frame on the Swing event thread with no source set, so the panels
		// keep their initial values.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Turns off bold fonts in the Metal look and feel.
				UIManager.put("swing.boldMetal", Boolean.FALSE);
				//create and lay out the statistics frame
				StatsFrame s = new StatsFrame();
				s.pack();
				s.setVisible(true);
			}
		});

	}

	/**
	 * The field is cleared first so that a later show gives the poller null instead of the old
	 * source.
	 */
	public void stopPollingStats()
	{
		statsPollingSource = null;
		statsPoller.dispose();
	}

	/**
	 * Stores the source and name only; the poller gets the source at the next componentShown, so a
	 * call while the frame is visible changes the label but not what is polled until the frame is
	 * hidden and shown again.
	 */
	public void setStatsSource(final StatsPolling statsSource, final String streamName)
	{
		statsPollingSource = statsSource;
		streamSourceName = streamName;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Reads the field when it runs, so if two calls come close together both runs show
				// the latest name.
				statsPanRTP.setText (streamSourceName);
			}
		});

	}

	/********************************************* Bit Rate Average code ********************************************/

	class BitRateAverage
	{
		/**
		 * Ring buffer of ten readings: position is the next slot to overwrite, and count is how
		 * many readings have ever been added.
		 */
		private final int AVERAGE_VALUES = 10;
		private double[] arrayBitRateAvg = new double[AVERAGE_VALUES];
		private int position = 0;
		private int count = 0;

		public double get()
		{
			double bitRateAvg = 0.0;

			// Until ten readings have arrived, only the filled slots are averaged; for example,
			// after 100, 200 and 300 the result is 600 / 3 = 200. In this file get is called only
			// right after add, so count is at least one.
			if (count < AVERAGE_VALUES)
			{
				for (int i = 0; i < count; i++)
					bitRateAvg = bitRateAvg + arrayBitRateAvg[i];

				bitRateAvg = bitRateAvg / count;
			}
			else
			{
				// With ten or more readings every slot holds a value and the oldest have been
				// overwritten, so this is the mean of the last ten.
				for (int i = 0; i < AVERAGE_VALUES; i++)
					bitRateAvg = bitRateAvg + arrayBitRateAvg[i];

				bitRateAvg = bitRateAvg / AVERAGE_VALUES;
			}

			return bitRateAvg;
		}
		public void add(double bitRate)
		{
			arrayBitRateAvg[position] = bitRate;

			count++;
			position++;
			// Wraps the slot index; for example, the eleventh reading goes to slot 0 and replaces
			// the first.
			position %= AVERAGE_VALUES;
		}
	}

	/********************************************* StatsPollerReceiver code ********************************************/
	class StatsPollerReceiver implements StatsPollerListener
	{
		public void clear() {
			// Polls can arrive while the frame is hidden; this check drops them so a hidden frame
			// is never updated.
			if(! isVisible())  // ignore while the frame is hidden
				return;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					statsPanStrm.clear();
					statsPanNet.clear();
				}
			});
		}

		public void update(Vector<StatsPollerEntry> entries) {
			if(! isVisible()) // ignore while the frame is hidden
				return;
			Iterator<StatsPollerEntry> it = entries.iterator();
			// A figure missing from a poll stays at zero or null, and unknown names are ignored.
			// If a name repeats, the last entry wins, but each repeated BitRate entry is still
			// added to the average.
			double
				stream_kbps = 0,
				stream_kpbs_avg = 0,
				frame_rate = 0,
				netDup = 0,
				netInvalid = 0,
				netLost = 0,
				netOut = 0,
				netProcessed = 0,
				codecSkipped = 0,
				avgProcTime = 0,
				avgProcRate = 0;
			String 
				codecFormat = null,
				sizeSource = null,
				sizeTarget = null,
				interlacing = null;

			// Collect the polled values into local variables before handing them to the Swing thread.
			while (it.hasNext())
			{
				StatsPollerEntry e = it.next();

				double val = e.getData();

				if (e.getViewerName().equals("BitRate"))
				{
					// Divides by 1000 to get the kbps figure, so 2500000 becomes 2500; the same
					// scaled value feeds the average.
					val = val / 1000;

					stream_kbps = val;
					bitRateAverage.add(val);
					stream_kpbs_avg = bitRateAverage.get();
				}
				else if (e.getViewerName().equals("FrameRate"))
					frame_rate = val;
				else if (e.getViewerName().equals("NetDup"))
					netDup = val;
				else if (e.getViewerName().equals("NetInvalid"))
					netInvalid = val;
				else if (e.getViewerName().equals("NetLost"))
					netLost = val;
				else if (e.getViewerName().equals("NetOut"))
					netOut = val;
				else if (e.getViewerName().equals("NetProcessed"))
					netProcessed = val;
				else if (e.getViewerName().equals("CodecSkipped"))
					codecSkipped = val;
				else if (e.getViewerName().equals("AvgProcTime"))
					avgProcTime = val;
				else if (e.getViewerName().equals("AvgProcRate"))
					avgProcRate = val;
				else if (e.getViewerName().equals("Codec"))
					codecFormat = e.getValue();
				else if (e.getViewerName().equals("SizeSource"))
					sizeSource = e.getValue();
				else if (e.getViewerName().equals("SizeTarget"))
					sizeTarget = e.getValue();
				else if (e.getViewerName().equals("Interlacing"))
					interlacing = e.getValue();
			}

			// These final copies are needed because the anonymous Runnable can only capture final
			// locals, and the originals are reassigned in the loop.
			final double
				Kstream_kbps = stream_kbps,
				Kstream_kbps_avg = stream_kpbs_avg,
				KframeRate = frame_rate,
				KnetDup = netDup,
				KnetInvalid = netInvalid,
				KnetLost = netLost,
				KnetOut = netOut,
				KnetProcessed = netProcessed,
				KcodecSkipped = codecSkipped,
				KavgProcTime = avgProcTime,
				KavgProcRate = avgProcRate;
			final String
				KcodecFormat = codecFormat,
				KsizeSource = sizeSource,
				KsizeTarget = sizeTarget,
				Kinterlacing = interlacing;

			// Update the panels on the Swing event dispatch thread
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// The panels are Swing components, so they are changed only on the event
					// thread.
					statsPanStrm.setCodec (KcodecFormat);
					statsPanStrm.setBitRate (Kstream_kbps);
					statsPanStrm.setBitRateAvg (Kstream_kbps_avg);
					statsPanStrm.setFrameRate (KframeRate);
					// Counter figures are truncated to int, so 3.9 shows as 3.
					statsPanStrm.setSkipPack ((int)KcodecSkipped);
					statsPanStrm.setAvgProcTime ((int)KavgProcTime);
					statsPanStrm.setAvgProcRate ((int)KavgProcRate);
					statsPanStrm.setSizeSource (KsizeSource);
					statsPanStrm.setSizeTarget (KsizeTarget);
					statsPanStrm.setInterlacing (Kinterlacing);
					statsPanNet.setNetLost ((int)KnetLost);
					statsPanNet.setNetInvalid ((int)KnetInvalid);
					statsPanNet.setNetDup ((int)KnetDup);
					statsPanNet.setNetOut ((int)KnetOut);
					statsPanNet.setNetProcessed ((int)KnetProcessed);
				}
			});
		}
	}

}
