/*
 * Provides a digital waveform sub-renderer whose layout comes from a preset table indexed by a
 * zoom option (0–2) and a parade option (0–2). The parade option is never set directly:
 * computeParadeOption derives it from the trace painter's display option bit mask, in the
 * constructor and whenever the display option changes. An inner adaptor returned by getControls
 * reads and writes the renderer's inherited fields and the AwtDigitalWaveformPainter created in
 * the constructor, and its casts rely on that painter type. Magnification and position changes
 * call recomputeFinalTraceValues, while zoom, parade and graticule changes call
 * doUpdateDrawingContext.
 */
package com.briberia.streaming.tools.media.renderer.video.mtdigitalscope;

import com.briberia.streaming.tools.media.controls.MTDigitalScopeWaveformControl;
import com.briberia.streaming.tools.media.util.scope.GenericScopeSubRenderer;
import com.briberia.streaming.tools.media.util.scope.PresetEntry;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The basic digital waveform sub-renderer
 */

public class WaveformSubRenderer
		extends GenericScopeSubRenderer
{
	/**
	 * Nine entries, one per zoom and parade pair, named "w_z<zoom>p<parade>" as getCurrentPreset
	 * expects; across parade groups only the sixth and eighth arguments differ.
	 */
	private static final PresetEntry [] PRESETS_TABLE =
	{
		new PresetEntry("w_z0p0", 1024, 1100, 1100, 652, 700, 1.155, 0.559, 262, 700),
		new PresetEntry("w_z1p0", 1024, 1100, 2200, 652, 1200, 1.155, 1.118, 262, 1200),
		new PresetEntry("w_z2p0", 1024, 1100, 2200, 652, 350, 1.155, 1.118, 262, 350),
		
		new PresetEntry("w_z0p1", 1024, 1100, 1100, 652, 700, 0.578, 0.559, 185, 700),
		new PresetEntry("w_z1p1", 1024, 1100, 2200, 652, 1200, 0.578, 1.118, 185, 1200),
		new PresetEntry("w_z2p1", 1024, 1100, 2200, 652, 350, 0.578, 1.118, 185, 350),
		
		new PresetEntry("w_z0p2", 1024, 1100, 1100, 652, 700, 0.385, 0.559, 185, 700),
		new PresetEntry("w_z1p2", 1024, 1100, 2200, 652, 1200, 0.385, 1.118, 185, 1200),
		new PresetEntry("w_z2p2", 1024, 1100, 2200, 652, 350, 0.385, 1.118, 185, 350),
	};

	class WaveformControlAdaptor
			implements
				MTDigitalScopeWaveformControl
	{
		public int getDisplayOption()
		{
			// The cast holds because the constructor always installs an AwtDigitalWaveformPainter.
			return ((AwtDigitalWaveformPainter)currTracePainter).getDisplayOption(); 
		}
		
		public double getHMag()
		{
			return userHMagFactor;
		}
		
		public int getPbPrOFFSET()
		{
			return ((AwtDigitalWaveformPainter)currTracePainter).getPbPrOFFSETOption(); 
		}
		
		public void getPos(double [] pos)
		{
			pos[0] = userPosShiftX;
			pos[1] = userPosShiftY;
		}

		public float getGraticuleIntensity()
		{
			return gratColorIntensity; 
		}
		
		public Color getGraticuleColor()
		{
			return gratColor;
		}
		
		public float getTraceIntensity()
		{
			return currTracePainter.getColorIntensity();
		}
		
		public Color [] getTraceColors()
		{
			return currTracePainter.getColors();
		}
		
		public double getVMag()
		{
			return userVMagFactor;
		}

		public int getZoomOption()
		{
			// Only 1 and 2 are passed through; any other stored value reads back as 0.
			switch (currZoomOption)
			{
				case 1:
					return 1;

				case 2:
					return 2;

				default:
					return 0;
			}
		}

		public void resetPos()
		{
			resetUserPosSettings();
			recomputeFinalTraceValues();
		}
		
		/**
		 * The drawing context is rebuilt only when the derived parade option changes, e.g. 9 to 11
		 * (parade 0 to 1) but not 1 to 2 (both 0); the painter receives the new display option
		 * after that rebuild.
		 */
		public void setDisplayOption(int display_option)
		{
			int newParadeOption = computeParadeOption(display_option);
			
			// if the parade option changed, we need to redo the drawing context
			if (newParadeOption != currParadeOption)
			{
				currParadeOption = newParadeOption;
				
				doUpdateDrawingContext();
			}

			((AwtDigitalWaveformPainter)currTracePainter).setDisplayOption(display_option);
		}
		
		/**
		 * Only the horizontal factor changes, so unlike the vectorscope the two axes scale
		 * independently through setHMag and setVMag.
		 */
		public void setHMag(double magFactor)
		{
			userHMagFactor = magFactor;
			
			recomputeFinalTraceValues();
		}
		
		/**
		 * Accepts 0 or 1 and forwards it to the painter; other values throw, and no drawing
		 * context update follows either way.
		 */
		public void setPbPrOFFSETOption(int offset_option)
		{
			switch (offset_option)
			{
				case 0:
				case 1:
					((AwtDigitalWaveformPainter)currTracePainter).setPbPrOFFSETOption(offset_option);
					return;
		
				default :
					throw new IllegalArgumentException("Invalid Pb/Pr offset option");
			}
		}
		
		public void setPos(double hShift, double vShift)
		{
			userPosShiftX = hShift;
			userPosShiftY = vShift;
			
			recomputeFinalTraceValues();
		}
		
		/**
		 * Inclusive 0–1 check; colour and intensity both go to the graticule painter, when
		 * present, before the drawing context is rebuilt.
		 */
		public void setGraticuleIntensity(float i)
		{
			if (i < 0 || i > 1)
			{
				throw new IllegalArgumentException("Graticule intensity out of range");
			}
			
			gratColorIntensity = i;
			
			if (currGratPainter != null)
			{
				currGratPainter.setColor(gratColor);
				currGratPainter.setColorIntensity(gratColorIntensity); 
			}
			
			doUpdateDrawingContext();
		}
		
		public void setGraticuleColor(Color color)
		{
			if (color == null)
			{
				throw new IllegalArgumentException("Input color can not be null");
			}
			
			gratColor = color;
			
			if (currGratPainter != null)
			{
				currGratPainter.setColor(gratColor);
				currGratPainter.setColorIntensity(gratColorIntensity); 
			}
			
			doUpdateDrawingContext();
		}
		
		public void setVMag(double magFactor)
		{
			userVMagFactor = magFactor;
			
			recomputeFinalTraceValues();
		}
		
		/**
		 * Accepts 0–2, the zoom range in the preset table; other values throw with state
		 * unchanged.
		 */
		public void setZoomOption(int zoom_option)
		{
			switch (zoom_option)
			{
				case 0:
					currZoomOption = 0;
					break;
					
				case 1:
					currZoomOption = 1;
					break;

				case 2:
					currZoomOption = 2;
					break;
					
				default :
					throw new IllegalArgumentException("Invalid zoom option");
			}
			
			doUpdateDrawingContext();
		}
		
		public void setTraceIntensity(float i)
		{
			if (i < 0 || i > 1)
			{
				throw new IllegalArgumentException("Trace intensity out of range");
			}
			
			currTracePainter.setColorIntensity(i);
		}
		
		/**
		 * Exactly three colours are required; null or any other length throws before the painter
		 * is touched.
		 */
		public void setTraceColors(Color [] colors)
		{
			if (colors == null || colors.length != 3)
			{
				throw new IllegalArgumentException("Invalid input colors array");
			}
			
			currTracePainter.setColors(colors);
		}
		
		/**
		 * Loads a class named from this adaptor's package and a fixed simple name, creates it,
		 * hands it this adaptor through setControl(Object) and returns it if it is a Component;
		 * otherwise, or on any exception, returns null.
		 */
		public Component getControlComponent()
		{
			try
			{
				String tmp = getClass().getName(); 
				int idx = tmp.lastIndexOf('.') + 1;
				String pkgName = tmp.substring(0, idx);
				String className = pkgName + "AAA_Tester_WaveformSubRendererDebugUI";
				Class cls = Class.forName(className);
				Object instance = cls.newInstance();
				Method mtd = cls.getMethod("setControl", new Class[]{Object.class});
				mtd.invoke(instance, new Object[]{this});
				if (instance instanceof Component)
				{
					return (Component)instance;
				}
				
				return null;
			}
			catch (Exception ex)
			{
				return null;
			}
		}	
	}

	/**
	 * Protected, so it can hold values outside 0–2; getCurrentPreset then falls back to the first
	 * preset.
	 */
	protected int currZoomOption;
	private int currParadeOption;
	
	private WaveformControlAdaptor waveformControl;
	private static HashMap hm_Presets = new HashMap();    
	
	static
	{
		final PresetEntry[] pea = PRESETS_TABLE;
		
		for (int i = 0; i < pea.length; ++i)
		{
			hm_Presets.put(pea[i].name, pea[i]);
		}
	}
	
	public WaveformSubRenderer()
	{
		super();
		super.createGraticule();
		
		currTracePainter = new AwtDigitalWaveformPainter();
		
		currZoomOption = 0;
		
		// Derived from the painter's initial display option so the parade option agrees with it
		// before any control call.
		currParadeOption = computeParadeOption(((AwtDigitalWaveformPainter)currTracePainter).getDisplayOption());
	}

	@Override
	public void dispose()
	{
		super.dispose();
		waveformControl = null;
	}
	
	/**
	 * Returns the additional controls for this sub-renderer 
	 * implementation.
	 * <p>Some control objects may provide GUI components for controlling
	 * the sub-renderer (see {@link MTDigitalScopeWaveformControl#getControlComponent()}).
	 *
	 * @return the array of sub-renderer's optional controls
	 */
	@Override
	public Object[] getControls()
	{
		// Created on first request and reused until dispose clears it.
		if (waveformControl == null)
		{
			waveformControl = new WaveformControlAdaptor();
		}
		
		return new Object[]{waveformControl};
	}	
	
	@Override
	protected PresetEntry getCurrentPreset()
	{
		// Parade results are 0–2, so with zoom 0–2 every key, such as "w_z1p2", exists in the
		// table.
		String name = "w_z" + currZoomOption + "p" + currParadeOption;
		
		PresetEntry pst = (PresetEntry)hm_Presets.get(name);
		
		if (pst == null)
		{
			// return the first preset entry by default
			pst = PRESETS_TABLE[0];
		}
		
		return pst;
	}

	@Override
	protected String getGraticuleName()
	{
		return "BASIC DIGITAL WAVEFORM";
	}
	
	/**
	 * Examples: 15 (8+1+2+4) counts three component bits and returns 2; 11 (8+1+2) returns 1; 9
	 * (8+1) returns 0; any value without 8 returns 0, so the result is always 0, 1 or 2.
	 */
	private int computeParadeOption(int display_option)
	{
		// parade option is 0 unless bit 8 of the display option is set
		if ((display_option & 8) == 0)
		{
			return 0;
		}
		
		// otherwise it depends on how many of the component bits 1, 2 and 4 are set
		
		int nCompCnt = 0;
		
		if ((display_option & 1) != 0)
		{
			++nCompCnt;
		}
		
		if ((display_option & 2) != 0)
		{
			++nCompCnt;
		}
		
		if ((display_option & 4) != 0)
		{
			++nCompCnt;
		}
		
		if (nCompCnt == 0)
		{
			// 0 if no component bit is set
			return 0;
		}
		
		return  nCompCnt - 1;
	}
}
