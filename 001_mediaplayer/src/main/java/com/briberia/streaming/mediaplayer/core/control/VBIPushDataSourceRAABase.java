/*
 * Abstract base for a VBI push data source control that keeps the registered VBIPushDataSourceRAUL
 * listeners and lets subclasses announce device open, device close and each VBI data line. Each
 * protected fireEvent_ method passes a reflected listener method and its arguments to one private
 * dispatcher, which invokes that method on every listener in turn. The three Method handles are
 * looked up once in the constructor, so a listener interface whose method signatures no longer
 * match fails at construction rather than on first dispatch.
 */
package com.briberia.streaming.mediaplayer.core.control;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class VBIPushDataSourceRAABase implements VBIPushDataSourceRAI {

    private static final Logger log = Logger.getLogger(VBIPushDataSourceRAABase.class);
    protected final Vector listeners = new Vector(2);
    private final Method mtdEvt_deviceOpened, mtdEvt_deviceClosed, mtdEvt_notifyVBIData;

    public VBIPushDataSourceRAABase() {
        try {
            mtdEvt_deviceOpened = VBIPushDataSourceRAUL.class.getMethod("deviceOpened");
            mtdEvt_deviceClosed = VBIPushDataSourceRAUL.class.getMethod("deviceClosed");
            mtdEvt_notifyVBIData = VBIPushDataSourceRAUL.class.getMethod("notifyVBIData", byte[].class);
        } catch (NoSuchMethodException ex) {
            log.fatal("[<init>] VBIPushDataSourceRAUL interface changed?!", ex);
            throw new RuntimeException("VBIPushDataSourceBaseRAA.<init> failed");
        }
    }

    public Component getControlComponent() {
        return null;
    }

    public void addUpdateListener(VBIPushDataSourceRAUL listener) {
        listeners.add(listener);
    }

    public void removeUpdateListener(VBIPushDataSourceRAUL listener) {
        listeners.remove(listener);
    }

    //----- event firing
    protected void fireEvent_deviceOpened() {
        fireEvent( mtdEvt_deviceOpened, new Object[0] );

    }
    protected void fireEvent_deviceClosed() {
        fireEvent( mtdEvt_deviceClosed, new Object[0] );
    }
    protected void fireEvent_notifyVBIData(byte[] line) {
        fireEvent( mtdEvt_notifyVBIData, new Object[]{line} );
    }

    private void fireEvent(Method method, Object[] args) {
        // Iterating over a clone means a listener added or removed during dispatch neither changes
        // this pass nor causes a ConcurrentModificationException.
        for ( Iterator it = ((Vector) listeners.clone()).iterator(); it.hasNext(); ) {
            try {
                VBIPushDataSourceRAUL listener = (VBIPushDataSourceRAUL) it.next();
                // A failure in one listener is only logged, so the remaining listeners still
                // receive the event.
                method.invoke(listener, args);
            } catch (Exception ex) {
                log.warn("[fireEvent] Failed to fire event " + method.getName(), ex);
            }
        }
    }
}
