/*
 * Starts a streaming server and a line-21 device with caption text, transmits the device's stream
 * through an MTRtpTransmitter, and opens a VBIDisplayUI on the server's line21.sdp. The test
 * passes once the caption snapshot contains the text.
 */
package com.briberia.streaming.mediaplayer.plaf.rtp;

import static org.junit.Assert.assertTrue;

import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi.VBIDisplayUI;
import com.briberia.streaming.tools.MTPushBufferStream;
import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.MTRtpTransmitter;
import com.briberia.streaming.tools.media.MTRegisterTask;
import com.briberia.stubs.device.Device;
import com.briberia.stubs.rtspserver.StreamingServer;

import java.net.InetAddress;

import org.junit.Test;

/**
 * Line-21 captions sent through the transmitter and the streaming server reach the caption
 * decoder of a VBISourceURL rtsp://host:port/NAME.sdp, on the x-line21 track.
 */
public class VBIOverRtspTest
{
    @Test
    public void captionsFromTheLine21Track() throws Exception
    {
        // Registers the media plug-ins the transmitter and the reader rely on.
        MTRegisterTask.doRegister();
        // Port 0 lets the server choose a free port. It serves session descriptions from the
        // movies path.
        StreamingServer server = new StreamingServer(0, MTRtpHelper.getMoviesPath());
        server.start();
        Device device = new Device("line21", false, "HELLO RTSP");
        // The transmitter named "line21" carries the device's single push stream.
        MTRtpTransmitter tx = MTRtpTransmitter.newInstance("line21", new MTPushBufferStream[] { device.createStream() });
        VBIDisplayUI ui = new VBIDisplayUI();
        try
        {
            tx.init();
            tx.start();
            // The transmitter is initialized and started before the device produces data, and the
            // reader opens last.
            device.start();
            // The host address is the local machine's address, combined with the server's chosen
            // port.
            ui.openVBI("rtsp://" + InetAddress.getLocalHost().getHostAddress() + ":" + server.getPort() + "/line21.sdp", 1, null);
            String text = "";
            // Polls every 100 ms for up to 15 seconds to allow for RTSP setup and the first
            // captions.
            for (long end = System.currentTimeMillis() + 15000; !text.contains("HELLO RTSP") && System.currentTimeMillis() < end;)
            {
                Thread.sleep(100);
                text = new String(ui.getVBIProcessor().createCCSnapshot().getTextBuffer());
            }
            assertTrue(text.trim(), text.contains("HELLO RTSP"));
        }
        finally
        {
            // Teardown runs from the reader back to the server, so the server stops last.
            ui.dispose();
            device.stop();
            tx.dispose();
            server.stop();
        }
    }
}
