/*
 * Starts a local gateway that pushes caption text and XDS, points the static gateway port at it,
 * and opens a VBIDisplayUI on an iControl URL. It then polls the caption snapshot, and after that
 * the rating. The UI, the gateway and the port are restored in the finally block.
 */
package com.briberia.streaming.mediaplayer.plaf.icgw.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briberia.icontrol.tools.vbiprocessor.VBIProcessor;
import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi.VBIDisplayUI;
import com.briberia.streaming.mediaplayer.plaf.icgw.util.ICGWAbstractAccess;
import com.briberia.stubs.gateway.Gateway;

import org.junit.Test;

/** VBIDisplayUI.openVBI("iControl://host/dev") decodes the captions and XDS the gateway pushes. */
public class VBIOverGatewayTest
{
    @Test
    public void captionsFromTheGateway() throws Exception
    {
        // The second argument is the caption text the gateway will push.
        Gateway gateway = new Gateway( 0, "HELLO CAPTION" );
        gateway.start();
        ICGWAbstractAccess.ICONTROL_GATEWAY_PORT = gateway.getPort();
        VBIDisplayUI ui = new VBIDisplayUI();
        try
        {
            ui.openVBI( "iControl://127.0.0.1/dev1", 1, null );
            String text = "";
            // Polls the caption buffer every 50 ms for up to 5 seconds until the text appears.
            for (long end = System.currentTimeMillis() + 5000; !text.contains( "HELLO CAPTION" ) && System.currentTimeMillis() < end;)
            {
                Thread.sleep( 50 );
                text = new String( ui.getVBIProcessor().createCCSnapshot().getTextBuffer() );
            }
            assertTrue( text, text.contains( "HELLO CAPTION" ) );
            // the XDS packets after the caption: program name and content advisory
            for (long end = System.currentTimeMillis() + 2000; ui.getVBIProcessor().getRating() == 0 && System.currentTimeMillis() < end;)
            {
                Thread.sleep( 50 );
            }
            assertEquals( Gateway.XDS_NAME, ui.getVBIProcessor().getXDSParameter( VBIProcessor.XDS_NAME ) );
            // The advisory must decode to the full US TV rating text with its V flag.
            assertEquals( "US TV-PG-V", ui.getVBIProcessor().getXDSParameter( VBIProcessor.XDS_VCHIP ) );
            // the device id goes without the path's leading "/"
            assertNotNull( gateway.getValue( "dev1", "VLineGrabberLine" ) );
        }
        finally
        {
            // The UI is disposed before the gateway stops, and the static port is reset last.
            ui.dispose();
            gateway.stop();
            ICGWAbstractAccess.ICONTROL_GATEWAY_PORT = 13000;
        }
    }
}
