/*
 * Command-line check of ICGWAccess: it connects to a gateway device, waits until the device is
 * reported open, sends one get command, stays connected for 30 seconds while replies are printed,
 * then closes the device and the socket. The main thread and the RGAL listener share the locker
 * monitor, and RGAL wakes the waiting thread when a message arrives after the device is open. Host
 * and device id come from the first two arguments, or from the built-in defaults when fewer than
 * two are given.
 */
package com.briberia.streaming.mediaplayer.plaf.icgw.util;

import java.util.HashMap;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * cf. ICGWAccess
 */
public class AAA_Tester_ICGWAccess
{
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS/DATA THIS CLASS SHOULD NOT HAVE
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String IP_APP_SERVER = "10.10.30.10";
    private static final String VCP_ID = "appserver_RH3_DensiteM3_31_Densite_SLOT_2";


    // ////////////////////////////////////////////////////////////////////////////////////////////////
    private Object locker = new Object();
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    public void doStuff(String ip, String deviceId) throws Exception {
        ICGWAccess acc = new ICGWAccess(ip, deviceId, new RGAL());

        acc.connect();
        acc.openDevice();

        synchronized (locker) {
            try {
                // The wait is skipped if the device is already open; RGAL's notifyAll wakes this
                // thread, or the wait ends after 30 seconds.
                if (!acc.isDeviceOpened()) locker.wait(30*1000);

                // Verify connection
                if (! acc.isDeviceOpened()) {
                    System.err.println("Connect failed...");
                    // The process ends here when the device is still not open after the wait.
                    System.exit(0);
                }
            }
            catch (Exception e) {}
        }

        acc.sendCommand("<getVLineGrabberEnable/>");

        // Keeps the connection open so replies to the get command can be printed by RGAL.
        try {Thread.sleep(30*1000);} catch (Exception e) {} // 30 sec
        acc.send("<closeID>" + deviceId + "</closeID>");
        acc.close();
    }

    public static void main(String[] args) {

        AAA_Tester_ICGWAccess ap = null;

        BasicConfigurator.configure();
        Logger.getLogger(ICGWAccess.class).setLevel(Level.INFO);

        // Sets the system property XMLReaderFactory reads to pick the SAX parser class.
        System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");

        ap = new AAA_Tester_ICGWAccess();

        try {
            if (args.length < 2) {
                ap.doStuff(IP_APP_SERVER, VCP_ID);
            } else {
                ap.doStuff(args[0], args[1]);
            }
        } catch (Exception e) {
            System.err.println("Exception: " + e);
        }

    }


    class RGAL implements ICGWAccessListener {
        public void messageReceived(ICGWAccess source, String name, String characters, HashMap properties) {
            System.err.println("messageReceived: tag=" + name + ", enclosing chars=\"" + characters + "\"");
            // Messages that arrive before the device counts as open are only printed and do not
            // wake doStuff.
            if (source.isDeviceOpened()) {
                synchronized (locker) {
                    locker.notifyAll();
                }
            }
        }

        public void deviceClosed() {
            System.err.println("deviceClosed");
        }

        public void deviceOpened() {
            System.err.println("deviceOpened");
        }
    }
}
