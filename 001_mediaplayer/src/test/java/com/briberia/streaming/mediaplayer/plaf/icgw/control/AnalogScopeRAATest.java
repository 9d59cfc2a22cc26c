/*
 * Runs AnalogScopeRAA against a local gateway started on a free port, collecting its listener
 * callbacks as strings in a queue. The test checks each callback in order, and checks the value
 * the gateway holds after each setter. Setup points the static gateway port at the test gateway,
 * and teardown disposes the RAA, stops the gateway and puts the port back to 13000.
 */
package com.briberia.streaming.mediaplayer.plaf.icgw.control;

import static org.junit.Assert.assertEquals;

import com.briberia.streaming.mediaplayer.core.control.AnalogScopeRAUL;
import com.briberia.streaming.mediaplayer.plaf.icgw.util.ICGWAbstractAccess;
import com.briberia.stubs.gateway.Gateway;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** AnalogScopeRAA against the gateway stand-in: open, query, set line and field. */
public class AnalogScopeRAATest
{
    private Gateway gateway;
    private AnalogScopeRAA raa = new AnalogScopeRAA();
    private BlockingQueue events = new LinkedBlockingQueue();

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the gateway pick a free port; getPort reports the one it chose.
        gateway = new Gateway( 0, null );
        gateway.start();
        // The port is a static field, so it must be set before initialize and restored after, or
        // later tests would reach the wrong port.
        ICGWAbstractAccess.ICONTROL_GATEWAY_PORT = gateway.getPort();
    }

    @After
    public void tearDown()
    {
        raa.dispose();
        gateway.stop();
        ICGWAbstractAccess.ICONTROL_GATEWAY_PORT = 13000;
    }

    private Object next() throws InterruptedException
    {
        // Returns null after 5 seconds without an event, so a missing callback fails the
        // assertEquals instead of hanging.
        return events.poll( 5, TimeUnit.SECONDS );
    }

    @Test
    public void openQuerySetLineAndField() throws Exception
    {
        raa.addUpdateListener( new AnalogScopeRAUL()
        {
            public void deviceOpened() { events.add( "opened" ); }
            public void deviceClosed() { events.add( "closed" ); }
            public void updateLine( int line ) { events.add( "line " + line ); }
            public void updateRate( int rate ) { events.add( "rate " + rate ); }
            public void updateField( int field ) { events.add( "field " + field ); }
        } );
        // initialize connects to the gateway for device dev1, and deviceOpened must be the first
        // callback.
        raa.initialize( "127.0.0.1", "dev1" );
        assertEquals( "opened", next() );

        // queryAll must report field, then line, then rate. The next calls check that order.
        raa.queryAll();
        assertEquals( "field 0", next() );
        assertEquals( "line 21", next() );
        assertEquals( "rate 0", next() );
        // sent on open, before the query
        assertEquals( "ON", gateway.getValue( "dev1", "VLineGrabberEnable" ) );

        raa.setLine( 300 );
        assertEquals( "line 263", next() );
        assertEquals( "263", gateway.getValue( "dev1", "VLineGrabberLine" ) );

        raa.setField( 1 );
        assertEquals( "field 1", next() );
        // Field index 1 is written to the gateway as "Field2".
        assertEquals( "Field2", gateway.getValue( "dev1", "VLineGrabberField" ) );
    }
}
