package com.briberia.streaming.mediaplayer.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingVideoViewerModel;
import com.briberia.stubs.camera.CameraAuto;

import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.CaptureDevice;

import org.junit.After;
import org.junit.Test;

/** rgb://N (VisionRGB stand-in) and video://N (camera stand-in) through BasebandVideoStreamReader. */
public class BasebandVideoStreamReaderTest
{
    private StreamingVideoViewerModel model = new StreamingVideoViewerModel();

    @After
    public void tearDown()
    {
        model.close();
    }

    /**
     * Sets the source and size before initialize("capture") and start(), because the reader and
     * its format are chosen from those properties; the cast fails if the model picked another
     * reader type.
     */
    private BasebandVideoStreamReader start(String url)
    {
        model.setProperty("SourceURL", url);
        model.setProperty("Width", "320");
        model.setProperty("Height", "240");
        model.initialize("capture");
        model.start();
        return (BasebandVideoStreamReader) model.getAbstractMediaStreamReader();
    }

    /** Two rendered frames, a moment apart; fails if none comes within 5 s. */
    public static int[][] grabFrames(BasebandVideoStreamReader reader) throws InterruptedException
    {
        // The last FrameGrabbingControl among the reader's controls wins; none at all means the
        // reader has no rendering player.
        FrameGrabbingControl grab = null;
        Object[] controls = reader.getControls();
        for (int i = 0; i < controls.length; i++)
            if (controls[i] instanceof FrameGrabbingControl)
                grab = (FrameGrabbingControl) controls[i];
        assertNotNull("player renders", grab);
        int[][] frames = new int[2][];
        long end = System.currentTimeMillis() + 5000;
        // The sleep sits in the update clause, so every round, including the one that stores the
        // second frame, waits 100 ms; the loop ends after two frames or once the 5 s deadline
        // passes.
        for (int n = 0; n < 2 && System.currentTimeMillis() < end; Thread.sleep(100))
        {
            Buffer b = grab.grabFrame();
            // Only int[] data is taken, which matches the 32-bit RGB data type asserted below;
            // each stored frame is cloned so it keeps its own copy of the pixels.
            if (b != null && b.getData() instanceof int[] && (n == 0 || b.getData() != frames[0]))
                frames[n++] = ((int[]) b.getData()).clone();
        }
        // A null second slot means the deadline ran out first.
        assertNotNull("second frame", frames[1]);
        return frames;
    }

    @Test
    public void rgbCaptureChoosesRgb32AtTheViewerSizeAndPushesMovingFrames() throws Exception
    {
        BasebandVideoStreamReader reader = start("rgb://0");
        assertNotNull("device opened", reader.getCaptureDevice());
        VideoFormat f = (VideoFormat) ((CaptureDevice) reader.getCaptureDevice().getVideoDataSource()).getFormatControls()[0].getFormat();
        assertTrue(f instanceof RGBFormat);
        assertEquals(32, ((RGBFormat) f).getBitsPerPixel());
        assertEquals(int[].class, f.getDataType());
        assertEquals(new Dimension(320, 240), f.getSize());
        assertEquals(30f, f.getFrameRate(), 0.01f);

        int[][] frames = grabFrames(reader);
        // One int per pixel: 320 * 240 = 76800 entries.
        assertEquals(320 * 240, frames[0].length);
        // a colour bar of the card's test pattern (0xRRGGBB), moving between frames
        int pixel = frames[0][120 * 320 + 7] & 0xFFFFFF;
        // The pixel must be one of eight full-on or full-off colours, printed as six lowercase hex
        // digits, so "ffff00" matches but a shade such as "7f7f7f" does not.
        assertTrue(Integer.toHexString(pixel), "ffffff ffff00 00ffff 00ff00 ff00ff ff0000 0000ff 000000".contains(String.format("%06x", pixel)));
        // Different frames show that the pattern moves rather than being one still image.
        assertFalse(java.util.Arrays.equals(frames[0], frames[1]));
    }

    @Test
    public void videoCaptureFindsTheCameraAndPlaysItsYuv420() throws Exception
    {
        CameraAuto.register();
        BasebandVideoStreamReader reader = start("video://0");
        VideoFormat f = (VideoFormat) ((CaptureDevice) reader.getCaptureDevice().getVideoDataSource()).getFormatControls()[0].getFormat();
        assertEquals(YUVFormat.YUV_420, ((YUVFormat) f).getYuvType());
        assertEquals(new Dimension(320, 240), f.getSize());

        int[][] frames = grabFrames(reader);
        assertEquals(320 * 240, frames[0].length);
        assertFalse(java.util.Arrays.equals(frames[0], frames[1]));
    }
}
