package com.briberia.streaming.tools.media.util.scope;

import java.awt.Color;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This contains a list of line segments (no control points for Beizer curves or others),
 * plus some transformation functionnalities dummy two by two.
 * So, as long as all what we are talking will be raster-based, it'll always
 * be a list of segments. 
 */
public class AwtScopeGraticule {

    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(AwtScopeGraticule.class);


    private static final String defaultAnalogGraticulePrefix ="com/briberia/streaming/tools/media/renderer/video/mtanalogscope/resources/";
    private static final String defaultDigitalGraticulePrefix ="com/briberia/streaming/tools/media/renderer/video/mtdigitalscope/resources/";
    
    private static HashMap hm_Files;
    
    
    //Analog
    public static final String DEFAULT_NTSC_WAVEFORM_GRATICULE =    "BASIC NTSC WAVEFORM";
    private static final String NTSC_WAVEFORM_GRATICULE_FN =        defaultAnalogGraticulePrefix + "basic_ntsc_waveform_v103.grt";
    public static final String DEFAULT_NTSC_VECTORSCOPE_GRATICULE = "BASIC NTSC VECTORSCOPE";
    private static final String NTSC_VECTORSCOPE_GRATICULE_FN =     defaultAnalogGraticulePrefix + "basic_ntsc_vector_v101.grt";
    public static final String DEFAULT_PAL_WAVEFORM_GRATICULE =     "BASIC PAL WAVEFORM";
    private static final String PAL_WAVEFORM_GRATICULE_FN =         defaultAnalogGraticulePrefix + "basic_pal_waveform_v100.grt";
    public static final String DEFAULT_PAL_VECTORSCOPE_GRATICULE =  "BASIC PAL VECTORSCOPE";
    private static final String PAL_VECTORSCOPE_GRATICULE_FN =      defaultAnalogGraticulePrefix + "basic_pal_vector_v100.grt";
    
    //Digital
    public static final String DEFAULT_DIGITAL_WAVEFORM_GRATICULE =  "BASIC DIGITAL WAVEFORM";
    private static final String DIGITAL_WAVEFORM_GRATICULE_FN =      defaultDigitalGraticulePrefix + "basic_digital_waveform_v103.grt";
    public static final String DEFAULT_DIGITAL_VECTORSCOPE_GRATICULE = "BASIC DIGITAL VECTORSCOPE";
    private static final String DIGITAL_VECTORSCOPE_GRATICULE_FN =   defaultDigitalGraticulePrefix + "basic_digital_vector_v101.grt";

    
    private static Color       defaultSegColor      = Color.yellow;
    private static float       defaultColorIntensity= 0.8f;
    
    
    private boolean needToDoTransform = true;
    
    
    private String name;
	//doesn't need to be a four-float array, all this is in segments, no
	//curves
	//we can use 8 floats for translation/deformation
	// [0] [1] [2]
	// [3] [4] [5]
	// [6] [7] [8]
    // implied:
	// [6] -> 0
	// [7] -> 0
	// [8] -> 1
	
	private float[] mat;
	
	//it will contain all segments, and for every segment, the four
	//coordinates are inline
	private int 	nbr_SEGS;
	private float[] 	decl_SEGS;
	private int[] 		transformedSegs;  //for actual drawing
	private Color		segColor;
	private float colorIntensity;
	private Color baseColor;

	
	/**
	 * type must be one of the DEFAULT_* names, which map to bundled .grt resources. A missing
	 * resource or a load failure is logged, not thrown, so the caller always gets an object back.
	 */
	public AwtScopeGraticule(String type){
        // The name-to-resource table is built here, before the lookup that needs it.
        initHashMapFiles();
		String filename = (String)hm_Files.get(type);
		try{
            log.debug("Loading " + type + " with resource " + filename);
            URL url = AwtScopeGraticule.class.getClassLoader().getResource(filename);
            if(url == null) {
                log.error("Resources not available: " + filename);
            }
            else {                
                name=type;
                processInputStream(url.openStream());
                baseColor = getDefaultColor();
                colorIntensity = getDefaultColorIntensity();
                initActualColor();
                // Unit scale with Y negated, so file point (10, 20) is drawn at pixel (10, -20)
                // until a real transform is set.
                setTransform(1,0,0);
            }
        }catch (Exception e){
			log.error("[loadGraticule] Error loading graticule: " + filename, e);
		}
	}
    
    /**
     * A null color is ignored. Each graticule copies the default when it is constructed, so this
     * only affects graticules created afterwards.
     */
    public static void setDefaultColor(Color color) {
        if(color != null) {
            defaultSegColor = color;
        }
    }

    public static Color getDefaultColor() {
        return defaultSegColor;
    }

    public static float getDefaultColorIntensity() {
        return defaultColorIntensity;
    }
	
	public String toString(){
		return("ScopeGraticule[name=\"" + name+ "\", nbr_segs=" + 
			   (decl_SEGS == null? 0 : nbr_SEGS));
	}
	
    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Only rows 0 and 1 are used when painting, so the last row never takes effect. The points are
     * recomputed lazily on the next paint.
     */
    public void setTransform(double[] mat3x3) {
        if(mat3x3 == null || (mat3x3.length != 9)){
            throw new IllegalArgumentException("Input array must be a double[9]");
        }
        mat = new float[9];
        for(int i=0; i<mat.length; i++){
            mat[i] = (float)mat3x3[i];
        }
        needToDoTransform=true;
    }
    
    /**
     * Y is negated because AWT Y grows downward, so larger file Y values are drawn higher up. For
     * example, scale 2 with offset (100, 400) maps (10, 50) to (120, 300).
     */
    public void setTransform(double scaleFactor, double offsetX, double offsetY){
        setTransform(new double[]{
            scaleFactor,       0,    offsetX,
                      0, -scaleFactor, offsetY,
                      0,       0,                 1});
    }

    public void setTransform(double scaleFactorX, double scaleFactorY, double offsetX, double offsetY){
        setTransform(new double[]{
                      scaleFactorX,           0,    offsetX,
                      0, -scaleFactorY, offsetY,
                      0,       0,                 1});
    }
    
    public void setColor(Color color) {
        if(color == null)
            return;
        baseColor = color;
        initActualColor();
    }
    
    public Color getColor() {
        return baseColor;
    }
    
    	
	public void paint(Graphics Buffgrat){
		// Nothing to draw when the graticule was not loaded.
		if(decl_SEGS == null || mat == null)
			return;
		
	    // The flag is cleared before transforming, so later paints reuse the cached integer points
	    // until the matrix or the segments change.
	    if(needToDoTransform) {
            needToDoTransform=false;
            doTransform();
	    }
		
	    Buffgrat.setColor(segColor);
		for(int i=0;i<nbr_SEGS;i++){
			Buffgrat.drawLine(
					transformedSegs[4*i  ], transformedSegs[4*i+1],
					transformedSegs[4*i+2], transformedSegs[4*i+3]);
		}

	}
	
    /**
     * @return Returns the colorIntensity.
     */
    public float getColorIntensity() {
        return colorIntensity;
    }
    
    /**
     * @param i The colorIntensity to set, clamped to [0, 1].
     */
    public void setColorIntensity(float i) {
        // Clamping keeps every scaled channel within 0..255, which the Color constructor requires.
        if(i < 0)
            i = 0;
        else if(i>1)
            i = 1;
        colorIntensity = i;
        initActualColor();
    }
	
	protected void processInputStream(InputStream inputStream)
			throws IOException {
		// Newly read segments have not been transformed yet.
		needToDoTransform=true;
    
    	DataInputStream dis=new DataInputStream(inputStream);
    	
		checkHeader(dis);

		readChunks(dis);

		dis.close();
	}

	private void checkHeader(DataInputStream dis) throws IOException{
		byte[] tmp=new byte[4];;
		// A graticule file must start with the four ASCII bytes "GRAT".
		dis.read(tmp,0,4);
		if(tmp[0]!='G' ||
			tmp[1]!='R' ||
			tmp[2]!='A' ||
			tmp[3]!='T'){
			//the file has an unknown header
			//so we close it and throw an IO exception
			dis.close();
			throw new IOException("File not a graticule file (wrong header)");
		}
	}
	
	/**
	 * This reads everything in the file, this means that the file
	 * has to end with the SEGS chunk (for now)
	 * @param dis
	 * @throws IOException if the file is not correctly formated
	 */
	private void readChunks(DataInputStream dis) throws IOException{
		//reads the whole file
		byte[] tmp=new byte[4];
		int ch;
		// Every chunk starts with a 4-byte tag. The first byte is read alone so that end of stream
		// between chunks ends the file cleanly. A later SEGS chunk replaces the segments of an
		// earlier one.
		while((ch=dis.read())!=-1){
			tmp[0]=(byte)ch;
			dis.read(tmp,1,3);
			//check each chunk
			if(tmp[0]=='S' && tmp[1]=='E' && tmp[2]=='G' && tmp[3]=='S'){
				//found a SEGS chunk
				readChunkSegments(dis);
			}else{
				//found a chunk unknown,
				//discard the graticule object
				//jump out of the method
				dis.close();
				throw new IOException("File contains unknown chunks");
			}
		}
		//file ended ok, if we reach here
	}
	

	private void readChunkSegments(DataInputStream dis) throws IOException{
		// SEGS layout is an int count followed by count groups of four floats (x1, y1, x2, y2),
		// all big-endian as DataInputStream reads them. A count of 0 gives an empty graticule.
		nbr_SEGS=dis.readInt();
		if(nbr_SEGS<0){
			dis.close();
			throw new IOException("Segment counter < 0");
		}
		decl_SEGS=new float[nbr_SEGS*4];
		for(int i=0;i<nbr_SEGS;i++){
			decl_SEGS[i*4+0]=dis.readFloat();
			decl_SEGS[i*4+1]=dis.readFloat();
			decl_SEGS[i*4+2]=dis.readFloat();
			decl_SEGS[i*4+3]=dis.readFloat();
		}

	}
	
	private void doTransform(){
		float x,y;
		// The output buffer is reallocated only when the segment count has changed.
		if(transformedSegs==null || transformedSegs.length!=decl_SEGS.length){
			transformedSegs=new int[decl_SEGS.length];
		}
		for(int i=0;i<nbr_SEGS;i++){
			x=decl_SEGS[4*i  +0];
			y=decl_SEGS[4*i  +1];
			// Results are truncated toward zero by the cast, so 12.9 becomes pixel 12.
			transformedSegs[4*i  +0]=(int)(mat[0]*(x)+mat[1]*(y)+mat[2]);
			transformedSegs[4*i  +1]=(int)(mat[3]*(x)+mat[4]*(y)+mat[5]);
			x=decl_SEGS[4*i+2+0];
			y=decl_SEGS[4*i+2+1];
			transformedSegs[4*i+2+0]=(int)(mat[0]*(x)+mat[1]*(y)+mat[2]);
			transformedSegs[4*i+2+1]=(int)(mat[3]*(x)+mat[4]*(y)+mat[5]);
		}
	}
    
    
    private void initActualColor() {
        // Each channel is scaled by the intensity and the result is opaque. Yellow (255, 255, 0)
        // at 0.8 gives (204, 204, 0).
        segColor=new Color((int)(baseColor.getRed() * colorIntensity),
                (int)(baseColor.getGreen() * colorIntensity),
                (int)(baseColor.getBlue() * colorIntensity));        
    }
    
    private void initHashMapFiles()
    {
        hm_Files = new HashMap();
        hm_Files.put(DEFAULT_NTSC_WAVEFORM_GRATICULE, NTSC_WAVEFORM_GRATICULE_FN);
        hm_Files.put(DEFAULT_NTSC_VECTORSCOPE_GRATICULE, NTSC_VECTORSCOPE_GRATICULE_FN);
        hm_Files.put(DEFAULT_PAL_WAVEFORM_GRATICULE, PAL_WAVEFORM_GRATICULE_FN);
        hm_Files.put(DEFAULT_PAL_VECTORSCOPE_GRATICULE, PAL_VECTORSCOPE_GRATICULE_FN);

        hm_Files.put(DEFAULT_DIGITAL_WAVEFORM_GRATICULE, DIGITAL_WAVEFORM_GRATICULE_FN);
        hm_Files.put(DEFAULT_DIGITAL_VECTORSCOPE_GRATICULE, DIGITAL_VECTORSCOPE_GRATICULE_FN);
    }
    
    
    
    	
}
