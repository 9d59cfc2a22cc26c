/*
 * Registers the program's demultiplexers, RTP packetizers and depacketizers, frame splitters,
 * codecs and renderers with the JMF PlugInManager, and moves each one to the head of its type's
 * list so that JMF tries it before its built-in plug-ins. The static initializer loads native
 * libraries on Windows and builds four tables of class-name/type-letter pairs. doRegister() first
 * removes some built-in JMF audio plug-ins, then passes each table to doRegister(String[]), which
 * unregisters every entry and then registers them one by one. Registration creates each class
 * reflectively to read its supported formats, and every change is committed to the JMF registry.
 * main runs the same work from the command line.
 */
package com.briberia.streaming.tools.media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.media.Codec;
import javax.media.Demultiplexer;
import javax.media.Format;
import javax.media.Manager;
import javax.media.PackageManager;
import javax.media.PlugInManager;
import javax.media.Renderer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class MTRegisterTask {
	
	private static final Logger log = Logger.getLogger(MTRegisterTask.class);

    /**
     * Each table holds pairs: a fully qualified class name followed by "D" (demultiplexer), "C"
     * (codec) or "R" (renderer). The registration loops stop at the first null in a name slot, so
     * the trailing nulls end a list; a table without them ends at the array length.
     */
    public static String [] DemuxClass;
	public static String [] RTPClass;
	public static String [] CodecClass;
	/**
	 * RendererClass is built from a list because its last pair is optional; unlike the other
	 * tables it has no null terminator, and it is the only final one.
	 */
	public static final String [] RendererClass;
	static {
		// Native libraries are loaded only on Windows here. A missing library is logged and class
		// initialization carries on, so the tables are still built and any failure shows up later,
		// one plug-in at a time.
		try {
			String os = System.getProperty("os.name");
			if (os.startsWith("Windows")) {
			    System.loadLibrary("avutil-49"); 
			    System.loadLibrary("avcodec-52");
			}
		}
		catch (UnsatisfiedLinkError ex) {
			log.error("<clinit> - Error loading FFMPEG libraries",ex);
		}

        DemuxClass = new String [] {
            "com.briberia.streaming.tools.media.codec.multiplexed.mp2t.TSDemultiplexer",
            "D",
            null,                   // List terminator
            null                    // List terminator
        };
		RTPClass = new String [] {
			"com.briberia.streaming.tools.media.codec.video.mtralm.Packetizer",
			"C",
			"com.briberia.streaming.tools.media.codec.video.mtralm.Depacketizer",
			"C",
			"com.briberia.streaming.tools.media.codec.video.mtanalogscope.Packetizer",
			"C",
			"com.briberia.streaming.tools.media.codec.video.mtanalogscope.Depacketizer",
			"C",
			"com.briberia.streaming.tools.media.codec.video.mtdigitalscope.Packetizer",
			"C",
			"com.briberia.streaming.tools.media.codec.video.mtdigitalscope.Depacketizer",
			"C",
			"com.briberia.streaming.tools.media.codec.line21.Line21Packetizer",
			"C",
			"com.briberia.streaming.tools.media.codec.line21.Line21Depacketizer",
			"C",
			"com.briberia.streaming.tools.media.codec.audio.adts.Packetizer",
			"C",
			"com.briberia.streaming.tools.media.codec.audio.aac.RTPDepacketizer",
			"C",
			"com.briberia.streaming.tools.media.codec.audio.mpg.RTPDepacketizer",
			"C",
			"com.briberia.streaming.tools.media.codec.audio.ac3.RTPDepacketizer",
			"C",
			"com.briberia.streaming.tools.media.codec.video.mth264.Packetizer",
			"C",
			"com.briberia.streaming.tools.media.codec.video.mth264.Depacketizer",
			"C",
			"com.briberia.streaming.tools.media.codec.video.mth264.RTPDepacketizer",
			"C",
			"com.briberia.streaming.tools.media.codec.video.mtmpeg4.RTPDepacketizer",
			"C",
			"com.briberia.streaming.tools.media.codec.audio.aac.FrameSplitter",
			"C",
			"com.briberia.streaming.tools.media.codec.audio.mpg.FrameSplitter",
			"C",
			"com.briberia.streaming.tools.media.codec.audio.ac3.FrameSplitter",
			"C",
			"com.briberia.streaming.tools.media.codec.video.mth264.FrameSplitter",
			"C",
            null,                   // List terminator
            null                    // List terminator
        };
        
        CodecClass = new String[] {
            "com.briberia.icontrol.streaming.media.codec.video.mpeg4.IntelMpeg4Decoder",
            "C",
            "com.briberia.icontrol.streaming.media.codec.video.mpeg4.Mpeg4Encoder",
            "C",
            "com.briberia.icontrol.streaming.media.codec.video.mvc1.H263Decoder",
            "C",
            "com.briberia.icontrol.streaming.media.codec.video.mvc1.H263Encoder",
            "C",
            "com.briberia.icontrol.streaming.media.codec.video.h264.H264Decoder",
            "C",
            "com.briberia.icontrol.streaming.media.codec.video.h264.M264Decoder",
            "C",
			"com.briberia.icontrol.streaming.media.codec.video.mpeg2.Mpeg2Decoder",
            "C",
			"com.briberia.icontrol.streaming.media.codec.audio.aac.AACDecoder",
            "C",
			"com.briberia.icontrol.streaming.media.codec.audio.mpg.MPGDecoder", 
            "C",
			"com.briberia.icontrol.streaming.media.codec.audio.dolby.AC3Decoder",
            "C",
            "com.briberia.streaming.tools.media.codec.video.jpeg.JPEGDecoder",
            "C",
            null,                   // List terminator            
            null                    // List terminator            
        };
        
        List<String> classes = new ArrayList<String>();
        classes.add("com.sun.media.renderer.video.LightWeightRenderer");
        classes.add("R");        
        classes.add("com.briberia.streaming.tools.media.renderer.video.MTAudioMeterDataRenderer");
        classes.add("R");        
        classes.add("com.briberia.streaming.tools.media.renderer.video.MTAnalogScopeRenderer");
        classes.add("R");        
        classes.add("com.briberia.streaming.tools.media.renderer.video.MTDigitalScopeRenderer");
        classes.add("R");        
        classes.add("com.briberia.streaming.tools.media.renderer.Line21Renderer");
        classes.add("R");        
        classes.add("com.briberia.streaming.tools.media.renderer.audio.MTJavaSoundRenderer");
        classes.add("R");        
        // The OpenGL renderer pair is added only when this property equals "true" in any letter
        // case. When the property is absent or has any other value, the table ends with the
        // JavaSound renderer.
        if ("true".equalsIgnoreCase(System.getProperty("sun.java2d.opengl"))) {
            classes.add("com.briberia.streaming.tools.media.renderer.video.OGLVideoRenderer");        
            classes.add("R");        
        }
        RendererClass = classes.toArray(new String[classes.size()]);
	}

	/**
	 * Unregister a plug-in from the PlugInManager
     * @param className - The fully qualified name of the class to unregister 
     * @param pluginType - The plug-in type ("D", "C" or "R")
     * @return boolean - Status of the operation
     * - true if successfully removed
     * - false if the operation failed
	 */
    public static boolean unregisterCustomComponent(String className,String pluginType) {
        // Type letters map to PlugInManager constants. Any other letter, including null, returns
        // false before the registry is touched.
        int directionType = -1;
        if ("D".equals(pluginType)) {
            directionType = PlugInManager.DEMULTIPLEXER;
        }
        else if ("C".equals(pluginType)) {
            directionType = PlugInManager.CODEC;
        }
        else if ("R".equals(pluginType)) {
            directionType = PlugInManager.RENDERER;
        }
        else {
            log.warn("unregisterCustomComponent - Unknown plugin type specified for "+className);
            return false;
        }
        try {
            // commit stores the change in the persistent registry; without it the removal would
            // last only for this JVM. A true result only means that neither call threw.
            PlugInManager.removePlugIn(className,directionType);
            PlugInManager.commit();
        }
        catch (Exception e2) {
            log.warn("unregisterCustomComponent - Cannot unregister "+className, e2);
            return false;
        }
        return true;
    }

	/**
	 * Register a plug-in with the PlugInManager
     * @param className - The fully qualified name of the class to register 
     * (extends <code>Demultiplexer</code>, <code>Renderer</code> or 
     * <code>Codec</code> interface) 
     * @param pluginType - The plug-in type ("D", "C" or "R")
     * @return boolean - Status of the operation
     * - true if successfully registered
	 */
    public static boolean registerCustomComponent(String className,String pluginType) {
		// outFmts stays null for demultiplexers and renderers; only codecs declare output formats.
		Format [] inFmts = null;
		Format [] outFmts = null;
        int directionType = -1;
        Object objToRegister = null;
        try {
            // The class needs an accessible no-argument constructor. Exceptions here give false,
            // but Errors raised while loading or statically initializing the class are not caught
            // here and reach the Throwable handler in doRegister(String[]).
            Class classToRegister = Class.forName(className);
            objToRegister = classToRegister.newInstance();
        }
        catch (Exception e) {
            log.warn("registerCustomComponent - Cannot instantiate "+className,e);
            return false;
        }
        if ("D".equals(pluginType)) {
            directionType = PlugInManager.DEMULTIPLEXER;
            Demultiplexer demux = null;
            if (objToRegister instanceof Demultiplexer) {
                demux = (Demultiplexer) objToRegister;
            }
            else {
                log.warn("registerCustomComponent - The class "+className+" is not a Demuxer");
                return false;
            }
            // For a demultiplexer, the registered input formats are its content descriptors, and
            // no output formats are queried.
            inFmts = demux.getSupportedInputContentDescriptors();
        }
        else if ("C".equals(pluginType)) {
            directionType = PlugInManager.CODEC;
            Codec codec = null;
            if (objToRegister instanceof Codec) {
                codec = (Codec) objToRegister;
            }
            else {
                log.warn("registerCustomComponent - The class "+className+" is not a Codec");
                return false;
            }
            inFmts = codec.getSupportedInputFormats();
            // Passing null asks the codec for every output format it can produce, whatever the
            // input.
            outFmts = codec.getSupportedOutputFormats(null);
        }
        else if ("R".equals(pluginType)) {
            directionType = PlugInManager.RENDERER;
            Renderer renderer = null;
            if (objToRegister instanceof Renderer) {
                renderer = (Renderer) objToRegister;
            }
            else {
                log.warn("registerCustomComponent - The class "+className+" is not a Renderer");
                return false;
            }
            inFmts = renderer.getSupportedInputFormats();
        }
        else {
            log.warn("registerCustomComponent - Unknown plugin type specified for "+className);
            return false;
        }
        try {
            // Removing first clears any earlier entry under this name, so addPlugIn records the
            // formats just read and does not keep an older entry.
            PlugInManager.removePlugIn(className,directionType);
            PlugInManager.addPlugIn(className,inFmts,outFmts,directionType);
            // The reorder happens before commit so the new position is saved with the entry. Each
            // registered class is moved to index 0, so registering A and then B leaves the list as
            // B, A, then the earlier entries; within a table, later pairs end up ahead of earlier
            // ones.
            movePlugInToTop(className,directionType);
            PlugInManager.commit();
        }
        catch (Exception e2) {
            log.warn("registerCustomComponent - Cannot register "+className, e2);
            return false;
        }
        return true;
	}

     /**
      * Null input and output formats make getPlugInList return every name of the type. If
      * className is among them, it is moved to index 0 and the list is stored back without a
      * commit. Returns false for null or for a name not in the list, and registerCustomComponent
      * does not use the result.
      */
     protected static boolean movePlugInToTop(String className,int directionType) {
        Vector cur_list = PlugInManager.getPlugInList(null, null, directionType);
        
        if(className != null && cur_list.contains(className)){
            cur_list.remove(className);
            cur_list.add(0,className);
            PlugInManager.setPlugInList(cur_list, directionType);
            return true;
        }

        return false;
    }
      

	public static void doRegister() {
        // These four removals run whatever the value of icontrol.doNotLoadJmf.
        unregisterCustomComponent("com.sun.media.codec.audio.mpa.NativeDecoder","C");
        unregisterCustomComponent("com.sun.media.codec.audio.mpa.JavaDecoder","C");
        unregisterCustomComponent("com.sun.media.codec.audio.mpa.DePacketizer","C");
        unregisterCustomComponent("com.sun.media.renderer.audio.JavaSoundRenderer","R");       
        // Boolean.getBoolean is true only when the system property exists and equals "true"
        // ignoring case. Otherwise the tables are registered in this order: demultiplexers, RTP
        // and frame-splitting codecs, other codecs, renderers.
        if (!Boolean.getBoolean(("icontrol.doNotLoadJmf"))) {
            doRegister(DemuxClass);
            doRegister(RTPClass);
            doRegister(CodecClass);
            doRegister(RendererClass);
            // JMF's own video renderers are heavyweight, except the lightweight one; only that one
            // lets the viewers' VBI and timecode overlays show above the video.
            Manager.setHint(Manager.LIGHTWEIGHT_RENDERER, Boolean.TRUE);
        }
        else {
            log.info("MTRegisterTask.java: MTRegisterTask **RTPClass NOT REGISTERED**");
        }
	}

	private static void doRegisterContentPrefix(String [] contentPrefix) {
		
		Vector list = PackageManager.getContentPrefixList();

		list.removeAll(Arrays.asList(contentPrefix));
		
		for (int i = 0; i < contentPrefix.length; i++)
			list.add(contentPrefix[i]);
			
		PackageManager.setContentPrefixList(list);
		PackageManager.commitContentPrefixList();
		
		log.debug("doRegisterContentPrefix - Registered contents " + PackageManager.getContentPrefixList());
	}

	private static void doRegisterProtocolPrefix(String [] protocolPrefix) {
		
		Vector list = PackageManager.getProtocolPrefixList();
		
		list.removeAll(Arrays.asList(protocolPrefix));
		
		for (int i = 0; i < protocolPrefix.length; i++)
			list.add(protocolPrefix[i]);
			
		PackageManager.setProtocolPrefixList(list);
		PackageManager.commitProtocolPrefixList();
		
		log.debug("doRegisterProtocolPrefix - Registered protocols " + PackageManager.getProtocolPrefixList());		
	}

	public static void doRegister(String [] cls) {
        // Every entry of the table is unregistered and committed before any entry is registered. A
        // class that then fails to register is left out of the registry rather than keeping an
        // older entry.
        doUnregisterOldPlugins(cls);
		// Steps by two over name/type pairs. cls[i+1] is read without a bounds check, so a table
		// must not end with an unpaired name.
		for (int i = 0; i < cls.length && cls[i] != null; i += 2) {
            String msg = "doRegister - Registering "+cls[i]+"... ";
            try {
                if (registerCustomComponent(cls[i],cls[i+1]))
                    log.debug(msg+"OK");
                else
                    log.debug(msg+"NOT OK");
            }
            catch (Throwable e) {
                // Catching Throwable lets one class that fails, for example in its static
                // initializer, be logged while the rest of the table still registers.
                log.warn("doRegister - Exception thrown",e);
            }
        }
	}

    private static void doUnregisterOldPlugins(String [] cls) {
        for (int i = 0; i < cls.length && cls[i] != null; i+=2) {
            String msg = "doUnregisterOldPlugins - Unregistering "+cls[i]+"... ";
            // The result only chooses the debug message. An unknown type letter or a failed commit
            // does not stop the pass.
            if (unregisterCustomComponent(cls[i],cls[i+1]))
                log.debug(msg+"OK");
            else
                log.debug(msg+"NOT OK");
        }
    }

    /** Registers all the required plug-ins
      */
    public static void main(String [] args) {
        // BasicConfigurator sends log4j output to the console at debug level, so each plug-in's OK
        // or NOT OK line appears after the banner.
        BasicConfigurator.configure();
        System.out.println("---------------------------------------");
        System.out.println("Custom Streaming Data Type Registration");
        System.out.println("---------------------------------------");
        System.out.println("");
        // This repeats the check in doRegister(). With the property set, main never calls
        // doRegister(), so, unlike a direct call, the built-in JMF plug-ins are not removed
        // either.
        if (!Boolean.getBoolean(("icontrol.doNotLoadJmf"))) {
            doRegister();
        }
        else {
            log.info("MTRegisterTask.java: MTRegisterTask **RTPClass NOT REGISTERED**");
        }
    }
}
