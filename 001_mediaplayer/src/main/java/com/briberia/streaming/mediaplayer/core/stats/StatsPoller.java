package com.briberia.streaming.mediaplayer.core.stats;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Generic and passive polling of streaming stats.
 */

public class StatsPoller 
{

	/** Logger */
	private static final Logger log = Logger.getLogger(StatsPoller.class);

	// polling period (ms)
	private static int POLLING_INTERVAL_MS = 1000;

	private WorkerThread workerThread;

	/**
	 * The fire methods iterate over a clone of this list, so listeners may add or remove listeners
	 * while an event is being delivered.
	 */
	private final Vector<StatsPollerListener> listeners = new Vector<StatsPollerListener>();

	private StatsPolling statsPollingSource = null;
	
	public StatsPoller() {
		
		// start the worker thread
		workerThread = new WorkerThread();
		// The thread starts paused, so nothing is polled until setCurrentSource supplies a
		// non-null source.
		workerThread.pause();
		workerThread.start();


	} // end method
	
	/**
	 * After dispose, setCurrentSource does nothing because workerThread is null.
	 */
	public void dispose()
	{
		// stop worker thread
		workerThread.stop();
		workerThread = null;
		
		statsPollingSource = null;
		
		// clear out listeners
		listeners.clear();
	}

	/**
	 * Set the source to poll; polling is paused while the source is null.
	 * 
	 * @param statsSource stats source, or null
	 */
	public void setCurrentSource(StatsPolling statsSource) {
		if (workerThread == null)
			return;
		
		// if switch to new source
		if (statsPollingSource != statsSource) {
			
			// clear old stats
			fireClearEvent();
			
			// save new source
			statsPollingSource = statsSource;
			
		}
		
		// enable worker thread
		if (statsSource == null)
			workerThread.pause();
		else
			workerThread.resume();
	} // end method

	public void addStatsPollerListener(StatsPollerListener l) {
		listeners.add(l);
	}

	public void removeStatsPollerListener(StatsPollerListener l) {
		listeners.remove(l);
	}

	public void removeAllStatsPollerListeners() {
		listeners.clear();
	}

	/**
	 * One listener throwing is logged and does not stop delivery to the rest.
	 */
	private void fireClearEvent() {
		// fire an "clear" event to all registered listeners
		Vector<StatsPollerListener> vec = (Vector<StatsPollerListener>) listeners.clone();
		Iterator<StatsPollerListener> it = vec.iterator();
		while (it.hasNext()) {
			try {
				StatsPollerListener e = it.next();
				e.clear();
			} catch (Exception e) {
				log.warn("[fireClearEvent] Unhandled exception", e);
			}
		}
	}
	
	private void fireUpdateEvent(Vector<StatsPollerEntry> entries) {
		// fire an "update" event to all registered listeners
		Vector<StatsPollerListener> vec = (Vector<StatsPollerListener>) listeners.clone();
		Iterator<StatsPollerListener> it = vec.iterator();
		while (it.hasNext()) {
			try {
				StatsPollerListener e = it.next();
				e.update(entries);
			} catch (Exception e) {
				log.warn("[fireUpdateEvent] Unhandled exception", e);
			}
		}
	}

	/**
	 * Runs on the worker thread, so listeners receive clear and update calls from that thread. An
	 * empty result is not forwarded.
	 */
	private void doPolling() {
		if (statsPollingSource == null)
			return;
		
		Vector<StatsPollerEntry> statsEntries = new Vector<StatsPollerEntry>();
		statsEntries = statsPollingSource.getStats();
		
		if (statsEntries.size() > 0) {
			fireUpdateEvent(statsEntries);
		}
		
	} // end method

	/**
	 * Worker thread called at the polling interval to handle the task. 
	 */
	private class WorkerThread implements Runnable {

		// paused flag
		private volatile boolean paused = false;

		// stopped flag
		private volatile boolean stopped = false;

		/**
		 * Start the thread.
		 * 
		 * @return the control thread.
		 */
		public Thread start()
		{
			stopped = false;
			Thread t = new Thread(this, "StatsPoller.WorkerThread");
			t.setDaemon(true);
			t.start();
			return t;

		} // end method

		/**
		 * Stop the worker thread.
		 */
		public void stop()
		{
			stopped = true;
			// Wakes a paused thread so it sees the stop flag. A running thread exits after its
			// current sleep.
			synchronized (this) { // let the thread catch the stop flag
				this.notify();
			}

		} // end method

		/**
		 * Pause the worker thread.
		 */
		public void pause()
		{
			// There is no notify here. The thread finishes any poll and sleep in progress, then
			// waits at the next loop check.
			paused = true;

		} // end method

		/**
		 * Resume the worker thread.
		 */
		public void resume()
		{
			paused = false;
			synchronized (this) { // let the thread catch the run flag
				this.notify();
			}

		} // end method

		public void run()
		{
			while (!stopped) {

				// thread is paused
				if (paused) {
					synchronized (this) {
						try {
							if (paused && !stopped)
								wait(); // wait here until not paused
						} catch (InterruptedException e) {}
						// Loops back without sleeping, so a stop or resume takes effect at once.
						continue;
					}
				} else {
					try {
						doPolling();
					} catch (Exception e) {
						log.warn("[run] Unhandled exception", e);
					}
				}

				// sleep until next check
				try {
					// The delay counts from the end of a poll, so the period is the poll time plus
					// 1000 ms.
					Thread.sleep(POLLING_INTERVAL_MS);
				} catch (InterruptedException e)
				{} 

			} // end while ! stopped

		} // end method

	} // end class

} // end class
