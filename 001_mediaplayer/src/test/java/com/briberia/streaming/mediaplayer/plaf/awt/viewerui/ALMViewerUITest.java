/*
 * Sets layout-style name/value properties on a streaming-video viewer model, initializes the
 * model, then initializes an ALM viewer UI on a fresh audio meter renderer. It then reads back the
 * AudioScale held by the renderer's MTAudioMeterRendererControl. The test does these steps in that
 * order: properties first, then the model, then the UI.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingVideoViewerModel;
import com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl;
import com.briberia.streaming.tools.media.renderer.video.AudioScale;
import com.briberia.streaming.tools.media.renderer.video.MTAudioMeterDataRenderer;

import java.awt.Color;

import org.junit.Test;

public class ALMViewerUITest
{
    /** The layout's meter properties reach the level meter renderer. */
    @Test
    public void layoutMeterPropertiesReachTheMeter()
    {
        MTAudioMeterDataRenderer renderer = new MTAudioMeterDataRenderer();
        StreamingVideoViewerModel model = new StreamingVideoViewerModel();
        // No middle zone colour is given, so the expected yellow is the meter's own middle colour.
        // The lower and top colours use the "#RRGGBB" and the "r,g,b" forms, so both forms must
        // parse.
        String[][] props = { { "AudioScaleName", "PPM E" }, { "MiddleZoneLimit", "20" }, { "TopZoneLimit", "120" },
                { "LowerZoneColor", "#0000FF" }, { "TopZoneColor", "255,0,255" } };
        for (int i = 0; i < props.length; i++)
            model.setProperty(props[i][0], props[i][1]);
        model.initialize("alm");
        new ALMViewerUI().initialize(model, renderer);

        AudioScale scale = ((MTAudioMeterRendererControl) renderer
                .getControl("com.briberia.streaming.tools.media.controls.MTAudioMeterRendererControl")).getAudioScale();
        // The short name "PPM E" must select the scale whose full name is "PPM EBU".
        assertEquals("PPM EBU", scale.getName());
        // The middle limit of 20 passes unchanged, but the top limit of 120 is expected back as
        // 99.
        assertArrayEquals(new int[] { 20, 99 }, scale.getZoneLevelsInScaleUnit());
        assertArrayEquals(new Color[] { Color.BLUE, Color.YELLOW, Color.MAGENTA }, scale.getZoneColors());
    }
}
