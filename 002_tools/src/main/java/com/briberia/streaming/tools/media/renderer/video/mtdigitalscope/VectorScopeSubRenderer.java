/*
 * Provides a digital vectorscope sub-renderer whose layout is picked from a fixed preset table by
 * a zoom option (0–5) and an amplitude option (0–1). An inner adaptor, handed out through
 * getControls, works directly on the renderer's inherited state. Magnification and position
 * changes call recomputeFinalTraceValues, while zoom, amplitude and graticule changes call
 * doUpdateDrawingContext. getCurrentPreset joins the two options into a key and looks it up in a
 * map built once from the table.
 */
package com.briberia.streaming.tools.media.renderer.video.mtdigitalscope;

import com.briberia.streaming.tools.media.controls.MTDigitalScopeVectorScopeControl;
import com.briberia.streaming.tools.media.util.scope.GenericScopeSubRenderer;
import com.briberia.streaming.tools.media.util.scope.PresetEntry;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The basic digital vectorscope sub-renderer
 */

public class VectorScopeSubRenderer
		extends GenericScopeSubRenderer
{
	/**
	 * Twelve entries, one per zoom (0–5) and amplitude (0–1) pair, each named "v_z<zoom>a<ampl>"
	 * as getCurrentPreset builds it, so every option pair the setters allow has an entry; the a0
	 * and a1 rows hold identical numbers.
	 */
	private static final PresetEntry [] PRESETS_TABLE =	
	{	
		new PresetEntry("v_z0a0", 1024, 1000, 640, 480, 1, 640, 480),
		new PresetEntry("v_z1a0", 1024, 1500, 640, 480, 1.5, 640, 480),
		new PresetEntry("v_z2a0", 1024, 1500, 320, 720, 1.5, 320, 720),
		new PresetEntry("v_z3a0", 1024, 1500, 960, 720, 1.5, 960, 720),
		new PresetEntry("v_z4a0", 1024, 1500, 960, 240, 1.5, 960, 240),
		new PresetEntry("v_z5a0", 1024, 1500, 320, 240, 1.5, 320, 240),

		new PresetEntry("v_z0a1", 1024, 1000, 640, 480, 1, 640, 480),
		new PresetEntry("v_z1a1", 1024, 1500, 640, 480, 1.5, 640, 480),
		new PresetEntry("v_z2a1", 1024, 1500, 320, 720, 1.5, 320, 720),
		new PresetEntry("v_z3a1", 1024, 1500, 960, 720, 1.5, 960, 720),
		new PresetEntry("v_z4a1", 1024, 1500, 960, 240, 1.5, 960, 240),
		new PresetEntry("v_z5a1", 1024, 1500, 320, 240, 1.5, 320, 240),
	};

	/**
	 * Keeps no state of its own, so settings made through it land on the enclosing renderer's
	 * fields and painters at once.
	 */
	class VectorControlAdaptor
			implements
				MTDigitalScopeVectorScopeControl
	{

		public int getAmplOption()
		{
			switch (currAmplOption)
			{
				case 1 :
					return 1;

				default :
					return 0;
			}
		}

		public double getMag()
		{
			// note that horizontal magnification is equal to vertical magnification
			return userHMagFactor;
		}

		/**
		 * Horizontal shift goes to pos[0] and vertical to pos[1]; the caller must supply an array
		 * of at least two elements.
		 */
		public void getPos(double[] pos)
		{
			pos[0] = userPosShiftX;
			pos[1] = userPosShiftY;
		}

		public int getZoomOption()
		{
			// Options 1–5 are returned as is; any other stored value, including a negative one,
			// reads back as 0.
			switch (currZoomOption)
			{
				case 1 :
					return 1;
				case 2 :
					return 2;
				case 3 :
					return 3;
				case 4 :
					return 4;
				case 5 :
					return 5;
				default :
					return 0;
			}
		}

		public Color getGraticuleColor()
		{
			return gratColor;
		}

		public Color getTraceColor()
		{
			return currTracePainter.getColor();
		}

		public float getGraticuleIntensity()
		{
			return gratColorIntensity;
		}

		public float getTraceIntensity()
		{
			return currTracePainter.getColorIntensity();
		}

		public void resetPos()
		{
			resetUserPosSettings();
			recomputeFinalTraceValues();
		}

		/**
		 * Only 0 and 1 are accepted; any other value throws before the field or the drawing
		 * context is touched.
		 */
		public void setAmplOption(int ampl_option)
		{
			switch (ampl_option)
			{
				case 0 :
					currAmplOption = 0;
					break;
					
				case 1 :
					currAmplOption = 1;
					break;
					
				default :
					throw new IllegalArgumentException("Invalid amplitude option");
			}

			doUpdateDrawingContext();
		}
		
		/**
		 * One factor drives both axes, which is why getMag can return the horizontal value alone.
		 */
		public void setMag(double magFactor)
		{
			userHMagFactor = userVMagFactor = magFactor;
			recomputeFinalTraceValues();
		}
		
		public void setPos(double hShift, double vShift)
		{
			userPosShiftX = hShift;
			userPosShiftY = vShift;
			recomputeFinalTraceValues();
		}

		/**
		 * Accepts 0–5, the zoom range covered by the preset table; other values throw with state
		 * unchanged.
		 */
		public void setZoomOption(int zoom_option)
		{
			switch (zoom_option)
			{
				case 0 :
					currZoomOption = 0;
					break;
				case 1 :
					currZoomOption = 1;
					break;
				case 2 :
					currZoomOption = 2;
					break;
				case 3 :
					currZoomOption = 3;
					break;
				case 4 :
					currZoomOption = 4;
					break;
				case 5 :
					currZoomOption = 5;
					break;
				default :
					throw new IllegalArgumentException("Invalid zoom option");
			}

			doUpdateDrawingContext();
		}
		
		/**
		 * The range check is inclusive, so 0 and 1 are allowed; colour and intensity are both
		 * pushed to the graticule painter, when one exists, before the drawing context is rebuilt.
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
		
		/**
		 * Only the trace painter changes here; unlike the graticule setters, no drawing context
		 * update follows.
		 */
		public void setTraceColor(Color color)
		{
			currTracePainter.setColor(color);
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
		 * Builds a class name from this adaptor's package plus a fixed simple name, creates it by
		 * reflection, passes this adaptor to its setControl(Object) method and returns it if it is
		 * an AWT Component; any exception, or an instance that is not a Component, yields null.
		 */
		public Component getControlComponent()
		{
			try
			{
				String tmp = getClass().getName(); 
				int idx = tmp.lastIndexOf('.') + 1;
				String pkgName = tmp.substring(0, idx);
				String className = pkgName + "AAA_Tester_VectorScopeDebugUI";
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
	 * Protected, so code outside the adaptor can store a value outside 0–5; getCurrentPreset then
	 * falls back to the first preset.
	 */
	protected int currZoomOption;
	private int currAmplOption;
	
	private VectorControlAdaptor vectorscopeControl;
	
	/**
	 * Declared before the static block so the map exists when the block fills it.
	 */
	private static HashMap hm_Presets = new HashMap();    
	
	static
	{
		final PresetEntry[] pea = PRESETS_TABLE;
		
		for (int i = 0; i < pea.length; ++i)
		{
			hm_Presets.put(pea[i].name, pea[i]);
		}
	}
	
	public VectorScopeSubRenderer()
	{
		super();
		super.createGraticule();
		
		currTracePainter = new AwtDigitalVectorPainter();
		
		currZoomOption = 0;
		currAmplOption = 0;
	}

	@Override
	public void dispose()
	{
		super.dispose();
		vectorscopeControl = null;
	}
	
	/**
	 * Returns the additional controls for this sub-renderer 
	 * implementation.
	 * <p>Some control objects may provide GUI components for controlling
	 * the sub-renderer (see {@link MTDigitalScopeVectorScopeControl#getControlComponent()}).
	 *
	 * @return the array of sub-renderer's optional controls
	 */
	@Override
	public Object[] getControls()
	{
		// Created lazily and reused, so every call until dispose returns the same adaptor.
		if (vectorscopeControl == null)
		{
			vectorscopeControl = new VectorControlAdaptor();
		}
		
		return new Object[]{vectorscopeControl};
	}	
	
	@Override
	protected PresetEntry getCurrentPreset()
	{
		// For zoom 3 and amplitude 1 the key is "v_z3a1".
		String name = "v_z" + currZoomOption + "a" + currAmplOption;
		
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
		return "BASIC DIGITAL VECTORSCOPE";
	}
}
