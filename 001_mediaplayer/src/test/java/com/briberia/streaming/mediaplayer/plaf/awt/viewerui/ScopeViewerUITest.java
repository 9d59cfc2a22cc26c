/*
 * Registers the analog and digital scope renderers with JMF and installs the AWT viewer UI
 * factory. It then builds each scope viewer model from the same trace and graticule properties and
 * reads the renderer's waveform control to check what arrived. The static registration runs once
 * before the test, so model initialization finds these renderers and this factory. Each model is
 * disposed before the next one is built.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.mediaplayer.core.viewermodel.AnalogScopeViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.DigitalScopeViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingViewerModel;
import com.briberia.streaming.mediaplayer.plaf.awt.AwtViewerUIFactory;
import com.briberia.streaming.tools.media.controls.MTAnalogScopeWaveformControl;
import com.briberia.streaming.tools.media.controls.MTDigitalScopeWaveformControl;
import com.briberia.streaming.tools.media.renderer.video.MTAnalogScopeRenderer;
import com.briberia.streaming.tools.media.renderer.video.MTDigitalScopeRenderer;

import java.awt.Color;
import java.util.Vector;

import javax.media.Format;
import javax.media.PlugInManager;
import javax.media.format.VideoFormat;
import javax.media.renderer.VideoRenderer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The layout's trace and graticule settings reach the scope viewers' waveform controls, with no
 * DisplayType given (the viewers start on the waveform).
 */
public class ScopeViewerUITest
{
    /** Registered at the top of the list, as the program's start does, but not committed. */
    @BeforeClass
    public static void register()
    {
	// Each renderer is registered for its own video format name, so a model whose stream has that
	// format resolves to it.
	register(MTAnalogScopeRenderer.class, "mtanalogscope");
	register(MTDigitalScopeRenderer.class, "mtdigitalscope");
	MMPRegistry.setViewerUIFactory(new AwtViewerUIFactory());
    }

    /**
     * Adds the renderer class for the given format, then moves it to the head of the renderer
     * list.
     */
    private static void register(Class renderer, String format)
    {
	PlugInManager.addPlugIn(renderer.getName(), new Format[] { new VideoFormat(format) }, null, PlugInManager.RENDERER);
	Vector list = PlugInManager.getPlugInList(null, null, PlugInManager.RENDERER);
	// Removing the name before inserting it at index 0 keeps a single entry. JMF tries renderers
	// in list order, so this one is chosen ahead of any other that accepts the format.
	list.remove(renderer.getName());
	list.add(0, renderer.getName());
	// setPlugInList is not followed by commit, so the reordering lives only in this JVM and is not
	// written to the JMF registry.
	PlugInManager.setPlugInList(list, PlugInManager.RENDERER);
    }

    /**
     * Sets the shared properties on the model before initialize, then returns the renderer's
     * control looked up by the control class's name.
     */
    private static Object build(StreamingViewerModel m, Class control)
    {
	m.setProperty("SourceURL", "rtsp://127.0.0.1/scope");
	m.setProperty("TraceColor", "255,0,0");
	m.setProperty("GraticuleColor", "0,0,255");
	// The intensity is given in percent: 50 must come out as 0.5f on the control.
	m.setProperty("GraticuleIntensity", "50");
	m.initialize("scope");
	// A non-null viewer UI shows the factory installed in register was used during initialize.
	assertTrue(m.getViewerUI() != null);
	return ((VideoRenderer) m.getRenderer()).getControl(control.getName());
    }

    @Test
    public void layoutTraceAndGraticuleSettingsReachTheWaveform()
    {
	AnalogScopeViewerModel am = new AnalogScopeViewerModel();
	MTAnalogScopeWaveformControl a = (MTAnalogScopeWaveformControl) build(am, MTAnalogScopeWaveformControl.class);
	assertEquals(Color.red, a.getTraceColor());
	assertEquals(Color.blue, a.getGraticuleColor());
	assertEquals(0.5f, a.getGraticuleIntensity(), 1e-6f);
	// No trace intensity is set, so 1.0 is the control's value when the layout gives none.
	assertEquals(1.0f, a.getTraceIntensity(), 1e-6f);
	// Disposing releases this viewer before the digital one is built on the same renderer
	// registrations.
	am.dispose();

	DigitalScopeViewerModel dm = new DigitalScopeViewerModel();
	MTDigitalScopeWaveformControl d = (MTDigitalScopeWaveformControl) build(dm, MTDigitalScopeWaveformControl.class);
	// Only the intensities are checked for the digital scope; its colours are set but not
	// asserted.
	assertEquals(0.5f, d.getGraticuleIntensity(), 1e-6f);
	assertEquals(1.0f, d.getTraceIntensity(), 1e-6f);
	dm.dispose();
    }
}
