package com.briberia.streaming.tools.media.codec.multiplexed.mp2t;

/**
 * This class defines the interface where the PES notifier class should call when a PES packets has been 
 * received and parsed successfully
 * 
 */
public interface PESPacketListener {
	/** Receives a PES packet of the registered PID */
	public void receive(PESPacket inPESPacket);
	
	/** Close the PES packets stream */
	public void bye();
}
