/*
 * Turns incoming video frames into vectorscope data and keeps the settings that decide how that
 * trace is drawn. process checks each frame's video format. When the format changes,
 * videoFormatChanged picks the NTSC or PAL preset table, calculator, graticule name and control
 * adaptor, then rebuilds the preset map and resets user position and rotation. Each frame is then
 * passed to the calculator, and the result is stored in holdBuffer. The control adaptor is the
 * outside handle: its setters either update the drawing context or call recomputeFinalTraceValues,
 * which folds preset, screen zoom and user settings into one 3x3 affine matrix for the trace
 * painter.
 */
package com.briberia.streaming.tools.media.renderer.video.mtanalogscope;

import com.briberia.streaming.tools.media.controls.MTAnalogPALScopeVectorScopeControl;
import com.briberia.streaming.tools.media.controls.MTAnalogScopeVectorScopeControl;
import com.briberia.streaming.tools.media.util.scope.GenericScopeSubRenderer;
import com.briberia.streaming.tools.media.util.scope.PresetEntry;
import com.briberia.streaming.tools.media.util.scope.SourceInfo;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class VectorScopeSubRenderer extends GenericScopeSubRenderer 
{
    private static final Logger log = Logger.getLogger(VectorScopeSubRenderer.class);


				/**
				 * NTSC presets, one for each of the 24 keys that getCurrentPreset can build from
				 * zoom 0 to 5, amplitude 0 to 1 and setup 0 to 1. Zooms 0 and 1 both use the
				 * 640/510 pair, while zooms 2 to 5 use 320/750, 960/750, 960/270 and 320/270. The
				 * s1 rows differ from the s0 rows only in the scale column.
				 */
				private static final PresetEntry[] PRESETS_TABLE_NTSC = {
				    new PresetEntry("v_z0a0s0",  1024, 1000.0,  640.0, 510.0, 0.6523,  640.0, 510.0),
				    new PresetEntry("v_z1a0s0",  1024, 1500.0,  640.0, 510.0, 0.9785,  640.0, 510.0),
				    new PresetEntry("v_z2a0s0",  1024, 1500.0,  320.0, 750.0, 0.9785,  320.0, 750.0),
				    new PresetEntry("v_z3a0s0",  1024, 1500.0,  960.0, 750.0, 0.9785,  960.0, 750.0),
				    new PresetEntry("v_z4a0s0",  1024, 1500.0,  960.0, 270.0, 0.9785,  960.0, 270.0),
				    new PresetEntry("v_z5a0s0",  1024, 1500.0,  320.0, 270.0, 0.9785,  320.0, 270.0),

				    new PresetEntry("v_z0a0s1",  1024, 1000.0,  640.0, 510.0, 0.605,   640.0, 510.0),
				    new PresetEntry("v_z1a0s1",  1024, 1500.0,  640.0, 510.0, 0.9075,  640.0, 510.0),
				    new PresetEntry("v_z2a0s1",  1024, 1500.0,  320.0, 750.0, 0.9075,  320.0, 750.0),
				    new PresetEntry("v_z3a0s1",  1024, 1500.0,  960.0, 750.0, 0.9075,  960.0, 750.0),
				    new PresetEntry("v_z4a0s1",  1024, 1500.0,  960.0, 270.0, 0.9075,  960.0, 270.0),
				    new PresetEntry("v_z5a0s1",  1024, 1500.0,  320.0, 270.0, 0.9075,  320.0, 270.0),

				    new PresetEntry("v_z0a1s0",  1024, 1000.0,  640.0, 510.0, 0.4906,  640.0, 510.0),
				    new PresetEntry("v_z1a1s0",  1024, 1500.0,  640.0, 510.0, 0.7359,  640.0, 510.0),
				    new PresetEntry("v_z2a1s0",  1024, 1500.0,  320.0, 750.0, 0.7359,  320.0, 750.0),
				    new PresetEntry("v_z3a1s0",  1024, 1500.0,  960.0, 750.0, 0.7359,  960.0, 750.0),
				    new PresetEntry("v_z4a1s0",  1024, 1500.0,  960.0, 270.0, 0.7359,  960.0, 270.0),
				    new PresetEntry("v_z5a1s0",  1024, 1500.0,  320.0, 270.0, 0.7359,  320.0, 270.0),

				    new PresetEntry("v_z0a1s1",  1024, 1000.0,  640.0, 510.0, 0.4554,  640.0, 510.0),
				    new PresetEntry("v_z1a1s1",  1024, 1500.0,  640.0, 510.0, 0.6831,  640.0, 510.0),
				    new PresetEntry("v_z2a1s1",  1024, 1500.0,  320.0, 750.0, 0.6831,  320.0, 750.0),
				    new PresetEntry("v_z3a1s1",  1024, 1500.0,  960.0, 750.0, 0.6831,  960.0, 750.0),
				    new PresetEntry("v_z4a1s1",  1024, 1500.0,  960.0, 270.0, 0.6831,  960.0, 270.0),
				    new PresetEntry("v_z5a1s1",  1024, 1500.0,  320.0, 270.0, 0.6831,  320.0, 270.0)
    };

				/**
				 * PAL presets with the same 24 keys and layout as the NTSC table. Here the s0 and
				 * s1 rows carry identical numbers, so the setup option leaves the PAL preset
				 * values unchanged and only zoom and amplitude select different values.
				 */
				private static final PresetEntry[] PRESETS_TABLE_PAL = {
				    new PresetEntry("v_z0a0s0",  1024, 1000.0,  640.0, 510.0, 0.6302,  640.0, 510.0),
				    new PresetEntry("v_z1a0s0",  1024, 1500.0,  640.0, 510.0, 0.9453,  640.0, 510.0),
				    new PresetEntry("v_z2a0s0",  1024, 1500.0,  320.0, 750.0, 0.9453,  320.0, 750.0),
				    new PresetEntry("v_z3a0s0",  1024, 1500.0,  960.0, 750.0, 0.9453,  960.0, 750.0),
				    new PresetEntry("v_z4a0s0",  1024, 1500.0,  960.0, 270.0, 0.9453,  960.0, 270.0),
				    new PresetEntry("v_z5a0s0",  1024, 1500.0,  320.0, 270.0, 0.9453,  320.0, 270.0),

				    new PresetEntry("v_z0a0s1",  1024, 1000.0,  640.0, 510.0, 0.6302,  640.0, 510.0),
				    new PresetEntry("v_z1a0s1",  1024, 1500.0,  640.0, 510.0, 0.9453,  640.0, 510.0),
				    new PresetEntry("v_z2a0s1",  1024, 1500.0,  320.0, 750.0, 0.9453,  320.0, 750.0),
				    new PresetEntry("v_z3a0s1",  1024, 1500.0,  960.0, 750.0, 0.9453,  960.0, 750.0),
				    new PresetEntry("v_z4a0s1",  1024, 1500.0,  960.0, 270.0, 0.9453,  960.0, 270.0),
				    new PresetEntry("v_z5a0s1",  1024, 1500.0,  320.0, 270.0, 0.9453,  320.0, 270.0),

				    new PresetEntry("v_z0a1s0",  1024, 1000.0,  640.0, 510.0, 0.4738,  640.0, 510.0),
				    new PresetEntry("v_z1a1s0",  1024, 1500.0,  640.0, 510.0, 0.7107,  640.0, 510.0),
				    new PresetEntry("v_z2a1s0",  1024, 1500.0,  320.0, 750.0, 0.7107,  320.0, 750.0),
				    new PresetEntry("v_z3a1s0",  1024, 1500.0,  960.0, 750.0, 0.7107,  960.0, 750.0),
				    new PresetEntry("v_z4a1s0",  1024, 1500.0,  960.0, 270.0, 0.7107,  960.0, 270.0),
				    new PresetEntry("v_z5a1s0",  1024, 1500.0,  320.0, 270.0, 0.7107,  320.0, 270.0),

				    new PresetEntry("v_z0a1s1",  1024, 1000.0,  640.0, 510.0, 0.4738,  640.0, 510.0),
				    new PresetEntry("v_z1a1s1",  1024, 1500.0,  640.0, 510.0, 0.7107,  640.0, 510.0),
				    new PresetEntry("v_z2a1s1",  1024, 1500.0,  320.0, 750.0, 0.7107,  320.0, 750.0),
				    new PresetEntry("v_z3a1s1",  1024, 1500.0,  960.0, 750.0, 0.7107,  960.0, 750.0),
				    new PresetEntry("v_z4a1s1",  1024, 1500.0,  960.0, 270.0, 0.7107,  960.0, 270.0),
				    new PresetEntry("v_z5a1s1",  1024, 1500.0,  320.0, 270.0, 0.7107,  320.0, 270.0)
    };

    /**
     * The presets of this renderer's format, looked up by name.
     */
    private HashMap hm_Presets;
    /**
     * Builds a fresh map for the given table, so no entry of the previous format survives. Because
     * put replaces, a duplicate name would keep the later entry.
     */
    private void resetPresetsHashMap(PresetEntry[] peArray)
    {
        hm_Presets = new HashMap();

        for (int i=0; i<peArray.length; i++)
        {
            hm_Presets.put(peArray[i].name, peArray[i]);
        }
    }

    /**
     * Control handed out by getControls. It holds no state of its own and reads and writes the
     * enclosing renderer's fields, so every call acts on the live renderer.
     */
    class VectorControlAdaptor implements MTAnalogScopeVectorScopeControl
    {
				    public int getAmplOption() 
				    {
									  // Any stored value other than 1 is reported as 0, matching
									  // the two values setAmplOption accepts.
									  switch (currAmplOption){
									  case 1:
									      return 1;
									  default:
									      return 0;
									  }
				    }

				    public Color getGraticuleColor() 
				    {
				    				return gratColor;
				    }

				    public float getGraticuleIntensity() 
				    {
									  return gratColorIntensity;
				    }

				    public double getMag() 
				    {
									  return userHMagFactor;
				    }

				    public void getPos(double[] pos) 
				    {
									  pos[0] = userPosShiftX;
									  pos[1] = userPosShiftY;
				    }

				    public double getRotDegree() 
				    {
									  return userRotDegree;
				    }

				    public int getSetupOption() 
				    {
									  switch (currSetupOption){
									  case 1:
									      return 1;
									  default:
									      return 0;
									  }
				    }

				    public Color getTraceColor() 
				    {
									  // Trace colour and intensity are kept only in the painter
									  // rather than in renderer fields, so they are read back from
									  // it.
									  return currTracePainter.getColor();
				    }

				    public float getTraceIntensity() 
				    {
									  return currTracePainter.getColorIntensity();
				    }

				    public int getZoomOption() 
				    {
				    				// Values 1 to 5 are returned as they are, and anything else is
				    				// reported as 0, matching the range 0 to 5 that setZoomOption
				    				// accepts.
				    				switch (currZoomOption){
				    				case 1:
				    				    return 1;
				    				
				    				case 2:
				    				    return 2;
				    				
				    				case 3:
				    				    return 3;
				    				
				    				case 4:
				    				    return 4;
				    				
				    				case 5:
				    				    return 5;
				    				
				    				default:
				    				    return 0;
				    				
				    				}
				    }

				    public void resetPos() 
				    {
									  // The matrix is rebuilt right after the reset so the painter
									  // gets the default shift at once; resetRot does the same for
									  // rotation.
									  resetUserPosSettings();
									  recomputeFinalTraceValues();
				    }

				    public void resetRot() 
				    {
									  resetUserRotSettings();
									  recomputeFinalTraceValues();
				    }

				    public void setAmplOption(int ampl_option) 
				    {
									  // Only 0 and 1 are accepted. Any other value throws before
									  // the field changes, so currAmplOption always stays a valid
									  // key part for getCurrentPreset.
									  switch (ampl_option){
									  case 0:
									  		currAmplOption = 0;
									  		break;
									  
									  case 1:
									  		currAmplOption = 1;
									  		break;
									  
									  default:
									      throw new IllegalArgumentException("Unknown source amplitude option");
									  }
									  
									  doUpdateDrawingContext();
				    }

				    public void setGraticuleColor(Color color) 
				    {
									  if (color == null)
									      throw new IllegalArgumentException("Input color can not be null");
									  
									  gratColor = color;
									  
									  // The painter may not exist yet, so the colour is kept in
									  // gratColor and pushed to the painter only when it is
									  // present. Colour and intensity are set together so the
									  // painter holds both.
									  if (currGratPainter != null){
									      currGratPainter.setColor(gratColor);
									      currGratPainter.setColorIntensity(gratColorIntensity);
									  }
									  
									  doUpdateDrawingContext();
				    }

				    public void setGraticuleIntensity(float i) 
				    {
									  // The range is 0.0 to 1.0 inclusive. For example, 1.2 throws
									  // and the old intensity stays in place.
									  if (i < 0.0f || i > 1.0f)
									      throw new IllegalArgumentException("Graticule intensity out of range");
									  
									  gratColorIntensity = i;
									  
									  if (currGratPainter != null){
									      currGratPainter.setColor(gratColor);
									      currGratPainter.setColorIntensity(gratColorIntensity);
									  }
									  
									  doUpdateDrawingContext();
				    }

				    public void setMag(double magFactor) 
				    {
									  // Both axes get the same factor. recomputeFinalTraceValues
									  // scales both axes by userHMagFactor, which this assignment
									  // keeps equal to the vertical factor.
									  userHMagFactor = userVMagFactor = magFactor;
									  recomputeFinalTraceValues();
				    }

				    public void setPos(double hShift, double vShift) 
				    {
									  // These shifts are added after the preset shift has been
									  // scaled by screenZoomFactor, so the user shift itself is
									  // not scaled.
									  userPosShiftX = hShift;
									  userPosShiftY = vShift;
									  recomputeFinalTraceValues();
				    }

				    public void setRotDegree(double degree) 
				    {
									  // Any degree value is stored as given. Because
									  // recomputeFinalTraceValues takes its cosine and sine, 360
									  // gives the same matrix as 0.
									  userRotDegree = degree;
									  recomputeFinalTraceValues();
				    }

				    public void setSetupOption(int setup_option) 
				    {
									  switch (setup_option){
									  case 0:
									  		currSetupOption = 0;
									  		break;
									  
									  case 1:
									  		currSetupOption = 1;
									  		break;
									  
									  default:
									      throw new IllegalArgumentException("Unknown source setup option");
									  }
									  
									  doUpdateDrawingContext();
				    }

				    public void setTraceColor(Color color) 
				    {
									  // Only the painter changes here. Unlike the option setters,
									  // neither a drawing-context update nor a matrix rebuild
									  // follows.
									  currTracePainter.setColor(color);
				    }

				    public void setTraceIntensity(float i) 
				    {
									  // The same inclusive 0.0 to 1.0 range applies as for
									  // graticule intensity.
									  if (i < 0.0f || i > 1.0f)
									      throw new IllegalArgumentException("Trace intensity out of range");
									  
									  currTracePainter.setColorIntensity(i);
				    }

				    public void setZoomOption(int zoom_option) 
				    {
								  // Options 0 to 5 become the z0 to z5 part of the preset key; any
								  // other value throws and leaves the option unchanged.
								  switch (zoom_option){
								  case 0:
								  		currZoomOption = 0;
								  		break;
								  
								  case 1:
								  		currZoomOption = 1;
								  		break;
								  
								  case 2:
								  		currZoomOption = 2;
								  		break;
								  
								  case 3:
								  		currZoomOption = 3;
								  		break;
								  
								  case 4:
								  		currZoomOption = 4;
								  		break;
								  
								  case 5:
								  		currZoomOption = 5;
								  		break;
								  
								  default:
								      throw new IllegalArgumentException("Unknown zoom option");
								  }
								  
								  doUpdateDrawingContext();
				    }

				    public java.awt.Component getControlComponent()
				    {
				    		try
				    		{
				    				//get the package name
				    				String tmp = this.getClass().getName();
				    				// For this inner class the name after the last dot is
				    				// VectorScopeSubRenderer$VectorControlAdaptor. Cutting just
				    				// after that dot leaves the package prefix, including its
				    				// trailing dot, to which the UI class name is appended.
				    				int idx = tmp.lastIndexOf('.') + 1;
				    				String pkgName = tmp.substring(0, idx);
				    				
				    				String className = pkgName + "AAA_Tester_VectorScopeDebugUI";
				    				Class cls = Class.forName(className);
				    				Object instance = cls.newInstance();
				    				
				    				// The loaded class needs a public no-argument constructor and
				    				// a public setControl(Object) method, which receives this
				    				// adaptor.
				    				Method mtd = cls.getMethod("setControl", new Class[]{Object.class});
				    				mtd.invoke(instance, new Object[]{this});
				    				
				    				// If the instance is not an AWT Component the method returns
				    				// null, just as it does for any exception thrown while
				    				// loading, creating or invoking the class.
				    				if (true != (instance instanceof java.awt.Component))
				    						return null;
				    				
				    				return (java.awt.Component)instance;
				    		}
				    		catch (Exception e){
				    				return null;
				    		}
				    }
    };

    /**
     * Used for PAL sources. It adds the PAL vector-display methods on top of the shared adaptor
     * behaviour.
     */
    class VectorControlAdaptorPAL extends VectorControlAdaptor implements MTAnalogPALScopeVectorScopeControl
    {
    		public int getVectorDisplayMode() {
    				return 0;
    		}

    		public void setVectorDisplayMode(int vector_display) {
    				//TODO
    		}
    }

    //--------------
    private int currVideoFormat;
    /**
     * Points at one of the two static tables. getCurrentPreset falls back to its first entry.
     */
    private PresetEntry[] PRESETS_TABLE;
    /**
     * Recreated on every format change, so a control obtained earlier is no longer the one
     * getControls returns, though it still acts on the same renderer fields.
     */
    private VectorControlAdaptor myControl;
    /**
     * Null for an unsupported format or after dispose; process then clears holdBuffer instead of
     * calculating.
     */
    private VectorScopeCalculator currVSCalculator;
    private String currGraticuleName;
    
    /**
     * These three options make up the preset key. The control setters keep zoom within 0 to 5 and
     * the other two within 0 to 1.
     */
    private int currZoomOption = 0;
    private int currAmplOption = 0;
    private int currSetupOption = 0;
    private double userRotDegree = 0.0; //unit: degree

    /* The affine transform matrix of the trace - take into account the following 
       (all of these apples to x and y axis):
         - preset - hZoom, vZoom, hShift, vShift
         - zoom factor
         - user adjusted mag
         - user adjusted pos
         - user adjusted rotation
       Final transform matrix:  
         - [ a0 a1 a2
             a3 a4 a5
             0  0  1  ]
     */
    private double [] _final_trace_vector_mat3x3 = {0.0, 0.0, 0.0,
                                                    0.0, 0.0, 0.0,
                                                    0.0, 0.0, 0.0};

    /**
     * The trace painter is assigned first, then videoFormatChanged(0) sets up the NTSC tables,
     * calculator, control and drawing context.
     */
    public VectorScopeSubRenderer()
    {
    		currTracePainter = new AwtVectorScopePainter();
				videoFormatChanged(0);
    }

    public void dispose()
    {
    		super.dispose();

    		currVSCalculator = null;
    		// After dispose, getControls returns an empty array. A later frame in the same format
    		// then only logs a warning, because no calculator is left.
    		myControl = null;
    }

    public Object[] getControls()
    {
    		// When there is no control, an empty array is returned rather than an array holding
    		// null.
    		if (myControl == null)
    				return new Object[0];
    		else
    				return new Object[]{myControl};
    }

    public void process(SourceInfo sourceInfo,
                 								  int[] inData, int inLength)
    {
						// Comparing the format on every frame lets a mid-stream change, for
						// example from NTSC (0) to PAL (1), rebuild all format-bound state before
						// this frame is calculated.
						int thisVideoFormat = sourceInfo.getVideoFormat();
						if (thisVideoFormat != currVideoFormat){
					  	videoFormatChanged(thisVideoFormat);
				    }

						if (currVSCalculator != null){
				  			// holdBufferLen records the input length, not a length reported by the
				  			// calculator.
				  			holdBuffer = currVSCalculator.calculateVectorScope(sourceInfo, inData, inLength);
				      	holdBufferLen = inLength;
						}
						else {
								// The previous result is dropped so that no stale frame is shown
								// for an unsupported source.
								holdBuffer = null;
								holdBufferLen = 0;
								log.warn("[process] Source video format not supported");
						}
    }

    protected PresetEntry getCurrentPreset()
    {
								//zoom/ampl/setup
						String name = "v_z" + currZoomOption + "a" + currAmplOption + "s" + currSetupOption;
    		// For example, zoom 2, amplitude 1 and setup 0 give the key v_z2a1s0. Since the
    		// setters restrict each option to its range, the lookup normally succeeds.
    		PresetEntry pst = (PresetEntry)hm_Presets.get(name);

    		//use default entry ("v_z0a0s0") if null
    		if (pst == null) pst = PRESETS_TABLE[0];
    		// A failed lookup falls back to v_z0a0s0, the first row of either table.
    		return pst;
    }

    protected String getGraticuleName()
    {
						return currGraticuleName;
    }

    /**
     * Rebuilds the trace matrix from the current preset, screenZoomFactor, user magnification,
     * position and rotation, then hands it to the painter.
     */
    protected void recomputeFinalTraceValues()
    {
						//cache - deg to rad
						double cos_rot = Math.cos(Math.toRadians(userRotDegree));
						double sin_rot = Math.sin(Math.toRadians(userRotDegree));

						//for x and y axis
						double hZ = (currPreset.trace.hZoom * screenZoomFactor * userHMagFactor);
						// The vertical zoom also uses userHMagFactor; setMag keeps it equal to the
						// vertical factor.
						double vZ = (currPreset.trace.vZoom * screenZoomFactor * userHMagFactor);
						_final_trace_vector_mat3x3[0] = hZ * cos_rot;
						_final_trace_vector_mat3x3[1] = vZ * sin_rot;
						// Only the preset shift is scaled by screenZoomFactor. For example, hShift
						// 640 at screen zoom 0.5 plus a user shift of 10 gives 330.
						_final_trace_vector_mat3x3[2] = ((currPreset.trace.hShift * screenZoomFactor) + userPosShiftX);

						_final_trace_vector_mat3x3[3] = hZ * sin_rot;
						// At 0 degrees the matrix is diag(hZ, -vZ), so the vertical axis is
						// flipped. At 90 degrees a0 and a4 become 0, a1 becomes vZ and a3 becomes
						// hZ.
						_final_trace_vector_mat3x3[4] = -vZ * cos_rot;
						_final_trace_vector_mat3x3[5] = ((currPreset.trace.vShift * screenZoomFactor) + userPosShiftY);

						// The bottom row is fixed at 0 0 1, so the matrix stays affine.
						_final_trace_vector_mat3x3[6] = 0.0;
						_final_trace_vector_mat3x3[7] = 0.0;
						_final_trace_vector_mat3x3[8] = 1.0;

						// The painter may be absent; the matrix is then only kept in the field.
						if (currTracePainter != null)
							 currTracePainter.setTransform(_final_trace_vector_mat3x3);
    }

    private void resetUserRotSettings()
    {
    		userRotDegree = 0.0;
    }


    //--------------------------------------------------
    private void videoFormatChanged(int newFormat)
    {
    		// Only 0 (NTSC) and 1 (PAL) have a calculator. Any other number falls to the null
    		// setup.
    		switch (newFormat){
    		case 0:
    				initAttributes_NTSC();
    				break;
    		
    		case 1:
    				initAttributes_PAL();
    				break;
    		
    		default:
    				initAttributes_null();
    				currVideoFormat = newFormat;
    				break;
    		}

				// The graticule is rebuilt and the preset map is refilled from the table chosen
				// above. Zoom, amplitude and setup options carry over, but user position and
				// rotation start again from their defaults.
				super.createGraticule();
    		resetPresetsHashMap(PRESETS_TABLE);
				resetUserPosSettings();
    		resetUserRotSettings();

				// The drawing-context update comes last, after every format-bound field has been
				// replaced.
				doUpdateDrawingContext();
    }

    private void initAttributes_NTSC()
    {
    		// The format number is stored so that process sees no change on the next NTSC frame.
    		currVideoFormat = 0;
    		PRESETS_TABLE = PRESETS_TABLE_NTSC;
    		currGraticuleName = "BASIC NTSC VECTORSCOPE";
    		currVSCalculator = new NTSCVectorScopeCalculator();
    		myControl = new VectorControlAdaptor();
    }

    private void initAttributes_PAL()
    {
    		currVideoFormat = 1;
    		PRESETS_TABLE = PRESETS_TABLE_PAL;
    		currGraticuleName = "BASIC PAL VECTORSCOPE";
    		currVSCalculator = new PALVectorScopeCalculator();
    		myControl = new VectorControlAdaptorPAL();
    }

    private void initAttributes_null()
    {
    		// currVideoFormat is set to 0 here; videoFormatChanged then records the unsupported
    		// format, so a later frame in a supported format is seen as a change, while frames
    		// in the unsupported format log a warning each time.
    		currVideoFormat = 0;
    		// The NTSC table and graticule name are kept so that preset lookups and the graticule
    		// still work. With the calculator null, process clears holdBuffer for such frames.
    		PRESETS_TABLE = PRESETS_TABLE_NTSC;
    		currGraticuleName = "BASIC NTSC VECTORSCOPE";
    		currVSCalculator = null;
    		myControl = new VectorControlAdaptor();
    }

}//class VectorScopeSubRenderer
