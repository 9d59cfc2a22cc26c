/*
 * Receives pushed VBI data from the gateway and republishes it as byte arrays to the listeners
 * held by VBIPushDataSourceRAABase. MyICGWAccess supplies the socket connection and installs
 * MyXMLHandler as its parser handler; the handler collects the text inside each rawdata element,
 * and at the element's end processRawData Base64-decodes it and passes it to
 * fireEvent_notifyVBIData. Device opening and closing are forwarded through the base class's fire
 * methods.
 */
package com.briberia.streaming.mediaplayer.plaf.icgw.control;

import com.briberia.common.util.ThreadPool;
import com.briberia.icontrol.tools.Base64;
import com.briberia.streaming.mediaplayer.core.control.VBIPushDataSourceRAABase;
import com.briberia.streaming.mediaplayer.plaf.icgw.util.ICGWAbstractAccess;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VBIPushDataSourceRAA extends VBIPushDataSourceRAABase {
    private static final Logger log = Logger.getLogger(VBIPushDataSourceRAA.class);

    /** rawdata xml enclosing tag */
    private final String ICGW_TAG_VBI_RAWDATA = "rawdata";

    /**
     * Constructor
     */
    public VBIPushDataSourceRAA() {
    }



    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // METHODS
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /** accès au serveur */
    private MyICGWAccess aMyICGWAccess;



    public void initialize(String ipAddr, String deviceId) throws IOException {
	log.debug("[initialize] IP:" + ipAddr + ", DeviceID:" + deviceId);
	// We don't want to block the RAA layer.
	aMyICGWAccess = new MyICGWAccess(ipAddr, deviceId);
	// Connecting and opening run as a pool task given the device id, so initialize returns before
	// the gateway answers; failures there are only logged and printed and never reach the caller.
	ThreadPool.start(new Runnable() {
	    public void run() {
		try {
		    aMyICGWAccess.connect();
		    aMyICGWAccess.openDevice();
		} catch (Exception e) {
		    log.debug("[run] Exception during VBI connection or device opening", e);
		    System.out.println("[run] Exception during VBI connection or device opening" + e);
		}
	    }
	}, deviceId);
    }



    public void dispose() {
	if (aMyICGWAccess != null) {
	    try {
		// closeDevice sends the close request and then closes the socket; errors are ignored so
		// the reference is still dropped.
		aMyICGWAccess.closeDevice();
	    } catch (Exception ex) {
	    }
	    aMyICGWAccess = null;
	}
	listeners.clear();
    }



    /**
     * Processes the string representing base64-encoded binary data.
     *
     * @param str sequence of base64 values as string
     */
    private void processRawData(String str) {
	if (str == null) {
	    log.warn("[processRawData] Input string null");
	    return;
	}

	byte[] arr = Base64.decode(str);
	// If decoding yields null, the data is logged and dropped and no event fires.
	if (arr == null) {
	    log.warn("[processRawData] Base64 decoding gives null");
	    return;
	}


	fireEvent_notifyVBIData(arr);
    }


    /** Class responsible of the XML handling */
    class MyXMLHandler extends DefaultHandler {
	/**
	 * One rawdata payload may arrive over several characters() calls; it is emptied after each
	 * element so payloads never run together.
	 */
	private StringBuffer characters = new StringBuffer(100);
	private boolean inRawData = false;

	public MyXMLHandler() {
	}

	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
	    if (name.equals(ICGW_TAG_VBI_RAWDATA)) {
		inRawData = true;
	    }
	}

	public void endElement(String uri, String name, String qName) {
	    if (name.equals(ICGW_TAG_VBI_RAWDATA)) {
		inRawData = false;
		processRawData(characters.toString().trim());
		characters.setLength(0);
	    }
	}

	public void characters(char ch[], int start, int length) {
	    // Text outside rawdata elements is discarded.
	    if (!inRawData) return;
	    characters.append(ch, start, length);
	}
    }

    class MyICGWAccess extends ICGWAbstractAccess {
	public MyICGWAccess(String ipAddr, String deviceId) {
	    super(ipAddr, deviceId);
	    // The handler has to be set here, because connect throws IllegalStateException when none
	    // is set.
	    setXMLHandler(new MyXMLHandler());
	}

	protected void notifyDeviceClosed() {
	    VBIPushDataSourceRAA.this.fireEvent_deviceClosed();
	}

	protected void notifyDeviceOpened() {
	    VBIPushDataSourceRAA.this.fireEvent_deviceOpened();
	}
    }
}
