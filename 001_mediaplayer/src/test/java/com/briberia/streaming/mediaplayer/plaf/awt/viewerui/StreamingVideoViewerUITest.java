package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberia.streaming.mediaplayer.core.util.BasebandVideoStreamReader;
import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingVideoViewerModel;
import com.briberia.streaming.tools.media.capture.MTCaptureDevice;
import com.briberia.streaming.tools.media.controls.VideoControl;
import com.briberia.stubs.camera.CameraAuto;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Rectangle;

import org.junit.Test;

public class StreamingVideoViewerUITest
{
    /** The layout's capture properties reach the rgb://0 card through its VideoControl. */
    @Test
    public void layoutCapturePropertiesReachTheDevice() throws Exception
    {
        StreamingVideoViewerModel model = new StreamingVideoViewerModel();
        // Crop 512x384 at (512,192) and an output of 640x480: the crop is half the input width.
        // FrameRate is checked back as the same raw number, 1500.
        String[][] props = { { "SourceURL", "rgb://0" }, { "Width", "640" }, { "Height", "480" }, { "IsCropping", "true" },
                { "CropX", "512" }, { "CropY", "192" }, { "CropWidth", "512" }, { "CropHeight", "384" },
                { "Brightness", "160" }, { "Contrast", "100" }, { "FrameRate", "1500" } };
        for (int i = 0; i < props.length; i++)
            model.setProperty(props[i][0], props[i][1]);
        model.initialize("rgb");
        StreamingVideoViewerUI ui = new StreamingVideoViewerUI();
        // A null component means no video component is attached yet; the UI is wired only to the
        // model.
        ui.initialize(model, (java.awt.Component) null);
        try
        {
            // The device exists only after start, so every check on the card and VideoControl
            // comes after it.
            model.start();
            VideoControl vc = (VideoControl) ui.getVideoControl();
            assertEquals(new Rectangle(512, 192, 512, 384), new Rectangle(vc.getCropX(), vc.getCropY(), vc.getCropWidth(), vc.getCropHeight()));
            assertTrue(vc.isCropping());
            MTCaptureDevice card = ((BasebandVideoStreamReader) model.getAbstractMediaStreamReader()).getCaptureDevice();
            // FLAG_CURRENT reads the value now applied on the card rather than a default or limit.
            assertEquals(160, card.getBrightness(MTCaptureDevice.FLAG_CURRENT));
            assertEquals(100, card.getContrast(MTCaptureDevice.FLAG_CURRENT));
            assertEquals(1500, vc.getFrameRate(MTCaptureDevice.FLAG_CURRENT));

            // The cropped half of the 1024-wide input fills the 640-wide frame: its 128-pixel
            // colour bars come out 160 pixels wide.
            int[] row = new int[640];
            // The second grabbed frame is used. Row 100 is copied out of the 640-wide int array by
            // offset 100*640.
            int[] frame = com.briberia.streaming.mediaplayer.core.util.BasebandVideoStreamReaderTest.grabFrames((BasebandVideoStreamReader) model.getAbstractMediaStreamReader())[1];
            System.arraycopy(frame, 100 * 640, row, 0, 640);
            // Scans from the left for the first pixel whose colour differs from the pixel before
            // it, which is the start of a bar.
            int start = 1;
            while (start < 639 && row[start] == row[start - 1])
                start++;
            // Then it measures that bar's run. A crop scaled by 640/512 = 1.25 turns a 128-pixel
            // bar into 160 pixels.
            int end = start + 1;
            while (end < 640 && row[end] == row[start])
                end++;
            // An end at 640 is also accepted, for a run that reaches the right edge.
            assertTrue("bar width " + (end - start), end == 640 || end - start == 160);
        }
        finally
        {
            model.close();
        }
    }

    /** VBISourceURL video://0 on a video://0 viewer: the camera's captions reach the overlay once the device exists. */
    @Test
    public void captionsOfTheCaptureDevice() throws Exception
    {
        CameraAuto.register();
        StreamingVideoViewerModel model = new StreamingVideoViewerModel();
        model.setProperty("SourceURL", "video://0");
        model.setProperty("VBISourceURL", "video://0");
        model.initialize("cam");
        StreamingVideoViewerUI ui = new StreamingVideoViewerUI();
        ui.initialize(model, (java.awt.Component) null);
        try
        {
            model.start();
            String text = "";
            // Polls every 50 ms for up to 8 seconds. The text stays empty while getVBIProcessor is
            // still null.
            for (long end = System.currentTimeMillis() + 8000; !text.contains("Hello from the camera") && System.currentTimeMillis() < end;)
            {
                Thread.sleep(50);
                // the VBI source opens once the camera's stream has started
                if (ui.getVBIDisplayUI().getVBIProcessor() != null)
                    text = new String(ui.getVBIDisplayUI().getVBIProcessor().createCCSnapshot().getTextBuffer());
            }
            assertTrue(text, text.contains("Hello from the camera"));
        }
        finally
        {
            model.close();
        }
    }

    /** Each aspect-ratio menu choice re-runs setAspectRatio; the layout must stay put. */
    @Test
    public void aspectRatioChoicesKeepTheScaledLayout()
    {
        // Fixes the scaling ratio at 1.5 so the layout does not depend on any stream.
        StreamingVideoViewerModel model = new StreamingVideoViewerModel()
        {
            public double getScalingRatio()
            {
                return 1.5; // 720x576 with 4:3 pixels shows as 1080x576
            }
        };
        model.initialize("ar");
        StreamingVideoViewerUI ui = new StreamingVideoViewerUI();
        ui.initialize(model, (java.awt.Component) null);
        ui.setPreferredSize(new Dimension(640, 480));
        Canvas video = new Canvas();
        video.setPreferredSize(new Dimension(720, 576));
        // Adding the video component makes the UI place it inside a parent whose bounds the test
        // reads.
        ui.doAddNewComponent(video);
        Rectangle first = video.getParent().getBounds();
        // The 360-high box is centred in the 480-high panel, so it starts at y = (480-360)/2 = 60.
        assertEquals(new Rectangle(0, 60, 640, 360), first);
        // Two calls check that an aspect-ratio update applied to an already scaled layout does not
        // shift or resize it.
        ui.setAspectRatio();
        ui.setAspectRatio();
        assertEquals(first, video.getParent().getBounds());
    }
}
