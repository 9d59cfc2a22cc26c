package com.briberia.streaming.mediaplayer.plaf.icgw.control;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi.VBIDisplayUI;
import com.briberia.streaming.mediaplayer.plaf.icgw.util.ICGWAbstractAccess;
import com.briberia.stubs.gateway.Gateway;

import org.junit.Test;

/** VBIDisplayUI.openVBI("iControl://host/dev") decodes the captions the gateway pushes. */
public class VBIOverGatewayTest
{
    @Test
    public void captionsFromTheGateway() throws Exception
    {
        Gateway gateway = new Gateway( 0, "HELLO CAPTION" );
        gateway.start();
        ICGWAbstractAccess.ICONTROL_GATEWAY_PORT = gateway.getPort();
        VBIDisplayUI ui = new VBIDisplayUI();
        try
        {
            ui.openVBI( "iControl://127.0.0.1/dev1", 1, null );
            String text = "";
            for (long end = System.currentTimeMillis() + 5000; !text.contains( "HELLO CAPTION" ) && System.currentTimeMillis() < end;)
            {
                Thread.sleep( 50 );
                text = new String( ui.getVBIProcessor().createCCSnapshot().getTextBuffer() );
            }
            assertTrue( text, text.contains( "HELLO CAPTION" ) );
            // the device id goes without the path's leading "/"
            assertNotNull( gateway.getValue( "dev1", "VLineGrabberLine" ) );
        }
        finally
        {
            ui.dispose();
            gateway.stop();
            ICGWAbstractAccess.ICONTROL_GATEWAY_PORT = 13000;
        }
    }
}
