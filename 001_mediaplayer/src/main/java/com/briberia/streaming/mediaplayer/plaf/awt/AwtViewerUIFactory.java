/*
 * Maps viewer-type names to viewer UI classes and creates a new instance of the matching class on
 * each request. It also builds the single supported container type. The instance initializer fills
 * the table before any constructor body runs. Keys are stored uppercased, so lookups ignore case.
 * Each class is looked up by name once, then cached in a static field that all instances share.
 */
package com.briberia.streaming.mediaplayer.plaf.awt;

import com.briberia.streaming.mediaplayer.core.DefaultViewerUIFactory;
import com.briberia.streaming.mediaplayer.core.ViewerUI;
import com.briberia.streaming.mediaplayer.core.ViewerUIContainer;
import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.JPanelViewerUIContainer;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class AwtViewerUIFactory extends DefaultViewerUIFactory {

	/**
	 * The logger's class comes from the same lazy, cached lookup. A missing class here raises
	 * NoClassDefFoundError while the class is being initialized.
	 */
	private static final Logger log = Logger.getLogger(AwtViewerUIFactory.awtViewerUIFactoryClass == null ? (AwtViewerUIFactory.awtViewerUIFactoryClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.AwtViewerUIFactory")) : AwtViewerUIFactory.awtViewerUIFactoryClass);
	/**
	 * Keys are uppercased viewer-type names and values are Class objects, so a later mapping under
	 * the same name in any case replaces the earlier one.
	 */
	private HashMap hm_viewerUIs = new HashMap();
	{ initialize(); }
	/**
	 * By the time this empty body runs, the instance initializer has already called initialize(),
	 * so the table is never empty here.
	 */
	public AwtViewerUIFactory() {}
	/**
	 * Initialize the tables
	 */
	private void initialize(){
		// Each entry resolves its class on first use and stores it in its static field, so later
		// factories reuse the cached Class.
		addViewerUIClass("AnalogScope",(analogScopeViewerUIClass == null ? (analogScopeViewerUIClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.viewerui.AnalogScopeViewerUI")) : analogScopeViewerUIClass));
		addViewerUIClass("DigitalScope",(digitalScopeViewerUIClass == null ? (digitalScopeViewerUIClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.viewerui.DigitalScopeViewerUI")) : digitalScopeViewerUIClass));
		addViewerUIClass("StreamingAudio",(almViewerUIClass == null ? (almViewerUIClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.viewerui.ALMViewerUI")) : almViewerUIClass));
		// This maps to the same class as StreamingAudio, and reuses the Class that the previous
		// line cached.
		addViewerUIClass("RALM",(almViewerUIClass == null ? (almViewerUIClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.viewerui.ALMViewerUI")) : almViewerUIClass));
		addViewerUIClass("StreamingVideo",(streamingVideoViewerUIClass == null ? (streamingVideoViewerUIClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StreamingVideoViewerUI")) : streamingVideoViewerUIClass));
		addViewerUIClass("StaticUMD",(staticUMDViewerUIClass == null ? (staticUMDViewerUIClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StaticUMDViewerUI")) : staticUMDViewerUIClass));
		// This is stored as "<UNKNOWN>", so only that exact text in some case matches it.
		addViewerUIClass("<unknown>",(unknownViewerUIClass == null ? (unknownViewerUIClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.viewerui.UnknownViewerUI")) : unknownViewerUIClass));
		addViewerUIClass("Filler",(fillerViewerUIClass == null ? (fillerViewerUIClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.viewerui.FillerViewerUI")) : fillerViewerUIClass));
		addViewerUIClass("Border",(borderViewerUIClass == null ? (borderViewerUIClass = classForName("com.briberia.streaming.mediaplayer.plaf.awt.viewerui.BorderViewerUI")) : borderViewerUIClass));
	}
	
	/**
	 * Add a ViewerUI to the hashmap
	 */
	protected void addViewerUIClass(String viewer_type, Class viewerUIClass){
		if(viewer_type == null) throw new IllegalArgumentException("viewer_type can't be null");
		if(viewerUIClass == null) throw new IllegalArgumentException("viewerModelClass can't be null");
		// Uppercasing here matches the uppercasing in createViewerUI. For example, "filler" and
		// "Filler" share the key "FILLER".
		hm_viewerUIs.put(viewer_type.toUpperCase(), viewerUIClass);
	}
	
	/**
	 * Returns a ViewerUI object
	 */
	public ViewerUI createViewerUI(String viewer_type){
		// A null viewer_type fails here with NullPointerException rather than
		// IllegalArgumentException.
		viewer_type= viewer_type.toUpperCase();
		Class cls = (Class)hm_viewerUIs.get(viewer_type);
		if(cls == null)throw new IllegalArgumentException(getClass().getName()+": viewer_type \""+viewer_type+"\" not defined ");
		try{
			// This needs an accessible no-argument constructor. Any failure is logged and reported
			// as an IllegalArgumentException.
			Object obj = cls.newInstance();
			if(obj instanceof ViewerUI)return (ViewerUI)obj;
		} catch (Exception e) {
			log.error("createViewerUI", e);
			throw new IllegalArgumentException(getClass().getName()+": viewer_type \""+viewer_type+"\" not properly defined (instantiation problem)");
		}
		// This is reached only when the instance was created but does not implement ViewerUI.
		throw new IllegalArgumentException(getClass().getName()+": viewer_type \""+viewer_type+"\" not properly defined");
	}

	/**
	 * Returns a ViewerUIContainer instance
	 */
	public ViewerUIContainer createViewerUIContainer(String container_type){
		container_type = container_type.toUpperCase();
		// Only "SimpleGridLayout", in any case, is accepted, and each call returns a new
		// container.
		if(container_type.equals("SIMPLEGRIDLAYOUT")){
			return new JPanelViewerUIContainer();
		}
		throw new IllegalArgumentException(getClass().getName()+": container_type \""+container_type+"\" not defined");
	}

	/**
	 * Returns a Class instance for the supplied name. Throws a NoClassDefFoundError if
	 * the class cannot be found.
	 */
	static Class classForName(String name) {
		try{
			return Class.forName(name);
		}catch (ClassNotFoundException e){
			// Wrapping the checked exception in an Error lets this be called from static field
			// initializers. initCause keeps the ClassNotFoundException as the cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	
	/**
	 * These cache fields stay null until their first lookup and are shared by all factories.
	 */
	static Class awtViewerUIFactoryClass;
	static Class analogScopeViewerUIClass;
	static Class digitalScopeViewerUIClass;
	static Class almViewerUIClass;
	static Class streamingVideoViewerUIClass;
	static Class staticUMDViewerUIClass;
	static Class unknownViewerUIClass;
	static Class fillerViewerUIClass;
	static Class borderViewerUIClass;

}
