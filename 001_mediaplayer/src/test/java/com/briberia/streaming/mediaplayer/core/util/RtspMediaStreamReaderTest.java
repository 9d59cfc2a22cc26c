/*
 * Plays a JPEG stream end to end: an MTRtpTransmitter produces the "cam" stream, a local
 * StreamingServer serves it over RTSP, and a VideoViewer added to a StreamPlayer opens it. The
 * player starts before the transmitter exists, so the first DESCRIBE fails and the viewer must
 * succeed on a later retry. awaitStart() keeps feeding JPEG frames to the transmitter's consumers
 * until the viewer model reports StreamStartedEvent. The test then restarts the stream and waits
 * for the start again, checking that exactly one media control is left.
 */
package com.briberia.streaming.mediaplayer.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briberia.streaming.mediaplayer.core.event.StreamStartedEvent;
import com.briberia.streaming.mediaplayer.core.event.ViewerModelEvent;
import com.briberia.streaming.mediaplayer.core.event.ViewerModelEventListener;
import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingVideoViewerModel;
import com.briberia.streaming.mediaplayer.player.StreamPlayer;
import com.briberia.streaming.mediaplayer.player.VideoViewer;
import com.briberia.streaming.tools.MTJpegStream;
import com.briberia.streaming.tools.MTPushBufferStream;
import com.briberia.streaming.tools.MTRawDataConsumer;
import com.briberia.streaming.tools.MTRawDataProducer;
import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.MTRtpTransmitter;
import com.briberia.stubs.rtspserver.StreamingServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * An rtsp:// StreamingVideo viewer plays the project's transmitter's JPEG stream, reflected by
 * the streaming-server stand-in. The viewer is added to a StreamPlayer as a host does, and the
 * host hears of the stream through the viewer model's events. The viewer starts before the
 * stream's SDP exists, and plays on a retry.
 */
public class RtspMediaStreamReaderTest
{
    static
    {
        // Set in a static block so the value is in place at class load, before any reader reads
        // it.
        System.setProperty("icontrol.streaming.polling", "1,1,1"); // retry every second
    }

    /**
     * Filled by the JPEG stream through the producer below; awaitStart() hands frames to every
     * consumer in it.
     */
    private final Vector consumers = new Vector();

    @Test
    public void rtspViewerPlaysTheTransmittersStream() throws Exception
    {
        File movies = Files.createTempDirectory("movies").toFile();
        System.setProperty("java.io.tmpdir", movies.getPath()); // MTRtpHelper's movies path, read once
        // The URL below takes its port from getPort(), so it follows whichever port the server is
        // bound to.
        StreamingServer server = new StreamingServer(0, MTRtpHelper.getMoviesPath());
        server.start();

        MTRtpTransmitter tx = MTRtpTransmitter.newInstance("cam", new MTPushBufferStream[] {new MTJpegStream(new MTRawDataProducer()
        {
            public void addConsumer(MTRawDataConsumer c) { consumers.add(c); }
            public boolean isConsumer(MTRawDataConsumer c) { return consumers.contains(c); }
            public void removeConsumer(MTRawDataConsumer c) { consumers.remove(c); }
        })});
        StreamPlayer player = new StreamPlayer();
        VideoViewer viewer = new VideoViewer("cam", "CENTER", 0);
        final BlockingQueue<ViewerModelEvent> events = new LinkedBlockingQueue<ViewerModelEvent>();
        try
        {
            String url = "rtsp://" + InetAddress.getLocalHost().getHostAddress() + ":" + server.getPort() + "/cam.sdp";
            viewer.sourceURL(url);
            player.addViewer(viewer);
            // The layout XML must carry the URL, showing the viewer's source reached the player's
            // layout.
            assertTrue(player.getXMLLayout(), player.getXMLLayout().contains(url));
            player.start(); // DESCRIBE: 404
            // The listener is added only after start(), so any StreamStartedEvent it hears comes
            // from a later retry.
            player.getViewerModel("cam").addViewerModelEventListener(new ViewerModelEventListener()
            {
                public void viewerModelEventUpdate(ViewerModelEvent event)
                {
                    events.add(event);
                }
            });
            // Starting the transmitter makes the stream available, so a later DESCRIBE can
            // succeed.
            tx.init();
            tx.start();

            awaitStart(events);
            assertNotNull(viewer.getRtpControl());

            // Restart streaming: the live stream's timecode effect is the only one left.
            StreamingVideoViewerModel model = (StreamingVideoViewerModel) player.getViewerModel("cam");
            ((RtpMediaStreamReader) model.getAbstractMediaStreamReader()).restartStream();
            awaitStart(events);
            // Counts the model's controls after the restart; a single one is expected.
            assertEquals(1, model.getMediaControls().length);
        }
        finally
        {
            // The player stops first, then the transmitter and the server it reads from.
            player.stop();
            tx.dispose();
            server.stop();
            // rtp_alloc.bin is deleted before the directory, since File.delete() removes only an
            // empty directory.
            new File(movies, "rtp_alloc.bin").delete();
            movies.delete();
        }
    }

    /** Hands JPEG frames to the transmitter until the viewer's stream starts. */
    private void awaitStart(BlockingQueue<ViewerModelEvent> events) throws Exception
    {
        // One black 160x120 image is encoded to JPEG once and the same bytes are sent on every
        // round.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] frame = jpeg.toByteArray();
        ViewerModelEvent event = null;
        // Up to 150 rounds, each waiting up to 100 ms for an event, so about 15 s in all.
        for (int i = 0; i < 150 && !(event instanceof StreamStartedEvent); i++)
        {
            // While no consumer has been registered yet the list is empty and nothing is sent.
            for (int c = 0; c < consumers.size(); c++)
            {
                ((MTRawDataConsumer) consumers.get(c)).updateData(frame, 0, frame.length);
            }
            event = events.poll(100, TimeUnit.MILLISECONDS);
        }
        // The message shows the last event polled, or "null" when none came.
        assertTrue(String.valueOf(event), event instanceof StreamStartedEvent);
    }
}
