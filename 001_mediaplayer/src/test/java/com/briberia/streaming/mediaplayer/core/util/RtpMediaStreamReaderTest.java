package com.briberia.streaming.mediaplayer.core.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * An SDP-file reader reopens its own source after the end of its streams (RTCP BYE).
 */
public class RtpMediaStreamReaderTest
{
    @Test
    public void reopensSdpFileAfterEndOfStreams() throws Exception
    {
        File sdp = File.createTempFile("stream", ".sdp");
        FileWriter w = new FileWriter(sdp);
        w.write("v=0\no=- 0 0 IN IP4 127.0.0.1\ns=t\nc=IN IP4 127.0.0.1\nt=0 0\n"
                + "m=video 5004 RTP/AVP 26\na=rtpmap:26 JPEG/90000\na=control:trackID=1\n");
        w.close();

        // A copy-on-write list, because failure callbacks may arrive on the reader's own threads.
        final List<String> failures = new CopyOnWriteArrayList<String>();
        RtpMediaStreamReader reader = new RtpMediaStreamReader(null);
        reader.setEventsListener(new AbstractMediaStreamReader.EventsListener()
        {
            public void doProcessEventStreamStarted(Component c) {}
            public void doProcessEventStreamStopped() {}
            public void doProcessEventStreamFailed(String message) { failures.add(message); }
            public void doProcessEventStreamMapped() {}
        });
        try
        {
            reader.init("file://" + sdp.getPath());
            assertNotNull(reader.rtpManagers);

            reader.processEndOfStreams();
            // Waits at most 100 × 50 ms = 5 s while the transition flag stays set.
            for (int i = 0; i < 100 && reader.syncTransition[0]; i++) // until the reopen is done
            {
                Thread.sleep(50);
            }
            // The collected messages become the assertion text, so a failed reopen shows its
            // reason.
            assertTrue(failures.toString(), failures.isEmpty());
            assertNotNull(reader.rtpManagers);
        }
        finally
        {
            reader.close();
            sdp.delete();
        }
    }
}
