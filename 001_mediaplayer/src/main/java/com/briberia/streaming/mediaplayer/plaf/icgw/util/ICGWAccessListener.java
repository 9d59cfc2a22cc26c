/*
 * Callbacks through which ICGWAccess reports device open, device close and each top-level parsed
 * message.
 */
package com.briberia.streaming.mediaplayer.plaf.icgw.util;

import java.util.HashMap;

public interface ICGWAccessListener {

	public void deviceOpened();

	public void deviceClosed();

	public void messageReceived(ICGWAccess deviceAccess, String name, String characters, HashMap properties);
}
