/*
 * Drives a remote scope's line grabber over an ICGWAccess connection: initialize connects and
 * opens the device, setLine and setRate send set commands, and queryAll requests the current line
 * and rate. Replies come back through the inner MyICGWAccessListener, which turns each named
 * message into an integer and passes it to every registered DigitalScopeRAUL listener; device open
 * and close events are forwarded the same way. The connection field and the listener Vector are
 * shared by both paths, and setLine, setRate and queryAll do nothing until initialize has set the
 * connection.
 */
package com.briberia.streaming.mediaplayer.plaf.icgw.control;

import com.briberia.streaming.mediaplayer.core.control.DigitalScopeRAI;
import com.briberia.streaming.mediaplayer.core.control.DigitalScopeRAUL;
import com.briberia.streaming.mediaplayer.plaf.icgw.util.ICGWAccess;
import com.briberia.streaming.mediaplayer.plaf.icgw.util.ICGWAccessListener;

import java.awt.Component;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DigitalScopeRAA implements DigitalScopeRAI {
    private static final Logger log = Logger.getLogger(DigitalScopeRAA.class);

    /**
     * Selectors for notifyUnaryIntParamChanged; any other value makes it throw InternalError.
     */
    protected static final int NOTIFY_LINE = 0;
    protected static final int NOTIFY_RATE = 1;


    /**
     * Parameter names exchanged with the device, indexed by the PARAM_SCP_LG_* constants below;
     * incoming message names are matched against them ignoring case.
     */
    private static final String[] SCP_SCOPE_PARAMETERS = {"VLineGrabberEnable", "VLineGrabberLine", "VLineGrabberRate"};

    /**
     * Index 1 is the value sent to switch the grabber on once the device opens.
     */
    private static final String[] optEnabledChoices = {"OFF", "ON"};

    /**
     * The index into this array is the integer rate used by setRate and reported to listeners, so
     * "2 sec" is rate 2 and "Fast" is rate 0.
     */
    private static final String[] optRateChoices = {"Fast", "1 sec", "2 sec", "3 sec", "4 sec", "5 sec", "6 sec", "7 sec", "8 sec", "9 sec", "10 sec"};

    private static final int PARAM_SCP_LG_ENABLE = 0;
    private static final int PARAM_SCP_LG_LINE = 1;
    private static final int PARAM_SCP_LG_RATE = 2;

    /**
     * Reported to listeners when an incoming line or rate cannot be parsed or matched.
     */
    private static final int UNKNOWN = -1;





    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     */
    public DigitalScopeRAA() {
    }



    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // INTERFACE WITH THE RAA LAYER
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    public void initialize(String ipAddr, String deviceId) throws IOException {
	log.debug("[initialize] IP:" + ipAddr + ", DeviceID:" + deviceId);
	// Connecting and opening run in the caller's thread; an IOException from either propagates and
	// leaves icgwAccess set but not opened, so isAccessActive then depends on isDeviceOpened.
	icgwAccess = new ICGWAccess(ipAddr, deviceId, new MyICGWAccessListener());
	icgwAccess.connect();
	icgwAccess.openDevice();
    }



    public void dispose() {
	// Errors while closing are swallowed so that both fields are still cleared.
	if (icgwAccess != null) {
	    try {
		icgwAccess.closeDevice();
	    } catch (Exception ex) {
	    }
	    icgwAccess = null;
	}
	// Once null, the notify methods return early instead of calling listeners.
	updateListeners = null;
    }



    /****************************************************************/
    // ADD/REMOVE EVENT LISTENER
    /****************************************************************/
    /** liste des listeners */
    private Vector updateListeners = new Vector();



    public void addUpdateListener(DigitalScopeRAUL l) {
	// Vector methods, clone included, lock the Vector itself, so a notification snapshot never
	// sees a half-applied add or remove.
	synchronized (updateListeners) {
	    updateListeners.addElement(l);
	}
    }



    public void removeUpdateListener(DigitalScopeRAUL l) {
	synchronized (updateListeners) {
	    updateListeners.removeElement(l);
	}
    }



    public Component getControlComponent() {
	// No GUI for this component => return null
	return null;
    }



    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // METHODS
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /** accès au serveur */
    private ICGWAccess icgwAccess = null;



    /**
     * True only when a connection exists and reports the device open; false before initialize and
     * after dispose.
     */
    public boolean isAccessActive() {
	if (icgwAccess != null) {
	    return icgwAccess.isDeviceOpened();
	}
	return false;
    }



    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // DATA
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Demande la mise à jour des paramètres courant sur le deviceIP.
     * Provoque la notification d'écoute updated*.
     */
    public void queryAll() {
	if (icgwAccess == null)
	    return;

	try {
	    // Answers are not returned here; they reach listeners when matching messages pass through
	    // messageReceived.
	    icgwAccess.sendGetCommand(SCP_SCOPE_PARAMETERS[1]);
	    icgwAccess.sendGetCommand(SCP_SCOPE_PARAMETERS[2]);
	}
	catch (IOException ioe) {
	    log.error("[queryAll] One of the sendGetCommands failed", ioe);
	}
    }



    /**
     * Modifie la ligne de référence du scope.
     */
    public void setLine(int line) {
	if (icgwAccess == null)
	    return;

	try {
	    int opt;
	    // Negative lines are sent as 0: setLine(-5) sends "0", setLine(21) sends "21".
	    if (line < 0)
		opt = 0;
	    else {
		opt = line;
	    }
	    icgwAccess.sendSetCommand(SCP_SCOPE_PARAMETERS[1], String.valueOf(opt));
	}
	catch (IOException ioe) {
	    log.error("[setLine] Send failed", ioe);
	}
    }



    /**
     * Modifie la fréquence de rafraichissement du scope.
     */
    public void setRate(int rate) {
	if (icgwAccess == null)
	    return;

	try {
	    int opt;
	    // The rate is clamped to the choice table and sent as its label: setRate(-3) sends "Fast",
	    // setRate(3) sends "3 sec", setRate(50) sends "10 sec".
	    if (rate < 0)
		opt = 0;
	    else if (rate >= optRateChoices.length)
		opt = optRateChoices.length - 1;
	    else {
		opt = rate;
	    }
	    icgwAccess.sendSetCommand(SCP_SCOPE_PARAMETERS[2], optRateChoices[opt]);
	}
	catch (IOException ioe) {
	    log.error("[setRate] Send failed", ioe);
	}
    }



    /*****************************************************************
     * UPDATES NOTIFICATIONS
     * *****************************************************************/

    protected void notifyDeviceStatus(boolean deviceOpened) {
	if (updateListeners == null) return;
	// Iterating a copy lets a listener add or remove listeners during its callback without
	// disturbing this loop.
	Vector clone = (Vector) updateListeners.clone();

	Iterator it = clone.iterator();
	while (it.hasNext()) {
	    DigitalScopeRAUL raul = (DigitalScopeRAUL) it.next();
	    if (deviceOpened) {
		raul.deviceOpened();
	    } else {
		raul.deviceClosed();
	    }
	}
    }

    protected void notifyUnaryIntParamChanged(int notify_type, int param1) {

	if (updateListeners == null) return;

	Vector clone = (Vector) updateListeners.clone();
	Iterator it = clone.iterator();
	while(it.hasNext()) {
	    DigitalScopeRAUL raul = (DigitalScopeRAUL) it.next();
	    switch(notify_type) {
		case NOTIFY_LINE:
		    raul.updateLine(param1);
		    break;
		case NOTIFY_RATE:
		    raul.updateRate(param1);
		    break;
		default:
		    throw new InternalError("Unknown notification type");
	    }
	}
    }

    /**
     * Bridges connection callbacks into this object: it enables the grabber on open, then forwards
     * status changes and parsed parameter replies.
     */
    class MyICGWAccessListener implements ICGWAccessListener {

	public void deviceOpened() {
	    try {
		// The grabber is switched ON before listeners hear deviceOpened; if that send fails,
		// listeners are still told the device opened.
		icgwAccess.sendSetCommand(SCP_SCOPE_PARAMETERS[PARAM_SCP_LG_ENABLE], optEnabledChoices[1]);
	    }
	    catch (IOException ioe) {
		log.error("[deviceOpened] Failed to enable scope", ioe);
	    }

	    notifyDeviceStatus(true);
	}

	public void deviceClosed() {
	    notifyDeviceStatus(false);
	}

	public void messageReceived(ICGWAccess source, String name, String characters, HashMap properties) {
	    // Stays UNKNOWN (-1) when the text is not a number or not a known rate label, and
	    // listeners still receive that value.
	    int value = UNKNOWN;
	    int i;

	    // Messages named neither line nor rate, including the enable parameter, are ignored.
	    if (name.equalsIgnoreCase(SCP_SCOPE_PARAMETERS[PARAM_SCP_LG_LINE])) {
		try {
		    value = Integer.parseInt(characters);
		}
		catch (NumberFormatException fc) {
		}
		notifyUnaryIntParamChanged(NOTIFY_LINE, value);
	    } else if (name.equalsIgnoreCase(SCP_SCOPE_PARAMETERS[PARAM_SCP_LG_RATE])) {
		// Maps a label back to its index ignoring case, so "5 SEC" gives 5.
		for (i = 0; i < optRateChoices.length; i++) {
		    if (characters.equalsIgnoreCase(optRateChoices[i])) {
			value = i;
			break;
		    }
		}
		notifyUnaryIntParamChanged(NOTIFY_RATE, value);
	    }
	}
    }

}
