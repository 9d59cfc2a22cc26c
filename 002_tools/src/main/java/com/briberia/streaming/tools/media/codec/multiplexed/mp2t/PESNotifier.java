package com.briberia.streaming.tools.media.codec.multiplexed.mp2t;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class acts as a broadcaster for PES packets with registered PIDs
 * 
 */
public class PESNotifier {
	
	/**
	 * One listener per PID. Registering the same PID again replaces the earlier listener.
	 */
	protected HashMap<Integer, PESPacketListener> mapPIDListeners = new HashMap<Integer, PESPacketListener>(); 

	/** Creates a notifier without registered listeners */
	PESNotifier()
	{
		
	}
	
	/** Register the listener receiving the PES packets of a particular PID **/
	synchronized void registerListener(int inPid, PESPacketListener inListener)
	{
		mapPIDListeners.put(inPid, inListener);
	}

	/** Send the particular PES packet with a PID to the registered listener **/
	protected synchronized void broadcast(int inPid, PESPacket inPESPacket)
	{
		// Packets for a PID with no listener are dropped. The listener runs while this notifier's
		// lock is held.
		if (mapPIDListeners.containsKey(inPid)) 
		{
			PESPacketListener nextListener = mapPIDListeners.get(inPid);
			nextListener.receive(inPESPacket);	
		}
	}

	/** Send the close connection notification to every single registered listener **/
	protected synchronized void bye()
	{
		Collection<PESPacketListener> currentListeners = mapPIDListeners.values();
		Iterator<PESPacketListener> itrListeners = currentListeners.iterator();
		
		while (itrListeners.hasNext())
		{
			PESPacketListener nextListener = itrListeners.next();
			nextListener.bye();
		}
		
		// After every listener has received bye, the map is emptied, so later broadcasts reach no
		// one until listeners register again.
		mapPIDListeners.clear();
	}
	
	protected synchronized int getListernersCount()
	{
		return mapPIDListeners.size();
	}
}
