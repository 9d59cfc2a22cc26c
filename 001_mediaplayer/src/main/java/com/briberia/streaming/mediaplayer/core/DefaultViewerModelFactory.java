/*
 * Maps viewer type names to ViewerModel classes and builds a new instance by reflection on each
 * request. The constructor fills the map with eight built-in types through addViewerModelClass,
 * and callers may add or remove entries afterwards. Keys are upper-cased on every put, get and
 * remove, so lookups ignore letter case. The public methods are synchronized on the factory, so
 * map changes and lookups do not interleave.
 */
package com.briberia.streaming.mediaplayer.core;

import com.briberia.streaming.mediaplayer.core.viewermodel.AnalogScopeViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.BorderViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.DigitalScopeViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.FillerViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.RALMViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.StaticUMDViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingAudioViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingVideoViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.UnknownViewerModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 *
 * ViewerModelFactory implementation base
 */
public class DefaultViewerModelFactory implements ViewerModelFactory {

	private static final Logger log = Logger.getLogger(DefaultViewerModelFactory.class);

	/**
	 * Upper-cased type name to ViewerModel Class; the map is raw, so the cast on read is
	 * unchecked.
	 */
	private HashMap hm_vmc;


	public DefaultViewerModelFactory() {

		super();

		initMapping();
	}

	/**
	 * Returns a ViewerModel, based on the input {@code viewer_type}.
	 * An unreferenced {@code viewer_type} yields an UnknownViewerModel.
	 * @throws IllegalArgumentException if {@code viewer_type} is null or its class can't be instantiated as a ViewerModel
	 */
	public synchronized ViewerModel createViewerModel(String viewer_type) {

		if(viewer_type==null) throw new IllegalArgumentException("viewer_type can't be null");

		// For example "streamingvideo" and "StreamingVideo" both become "STREAMINGVIDEO" and find
		// the same entry.
		Class _typeClass = (Class)hm_vmc.get(viewer_type.toUpperCase());

		// An unregistered type does not throw; the caller gets a placeholder model holding the
		// original, un-upper-cased string.
		if(_typeClass==null) {

		    log.warn("createViewerModel - viewer_type \""+viewer_type+"\" is not referenced in the factory");

	     	// fill with a "UnknownViewer" viewer
	     	return new UnknownViewerModel(viewer_type);
		}

		// The constructor check runs only when debug logging is enabled; otherwise a class without
		// a public no-argument constructor fails in newInstance and ends in the
		// IllegalArgumentException below.
		if(log.isDebugEnabled()) {
			try{

				Constructor _constructor =  _typeClass.getConstructor((Class[])null);

				if(!Modifier.isPublic(_constructor.getModifiers())) {

					throw new RuntimeException("ViewerModel \""+_typeClass.getName()+"\" must have a PUBLIC constructor without parameters");
				}
			}
			catch(NoSuchMethodException nsme) {

				throw new RuntimeException("ViewerModel \""+_typeClass.getName()+"\" must have a public CONSTRUCTOR WITHOUT PARAMETERS");
			}
		}

		try{
			Object _object = _typeClass.newInstance();

			// A class that instantiates but is not a ViewerModel falls through to the same
			// exception as a failed instantiation.
			if (_object instanceof ViewerModel) {

				return (ViewerModel)_object;
			}
		 }
		 catch(Exception e) {

		    // The cause is logged only at debug level and is not attached to the exception thrown
		    // next.
		    log.debug("[createViewerModel] Unable to instantiate ViewerModel \""+_typeClass.getName()+"\"", e);
		 }


		 throw new IllegalArgumentException("viewer_type \""+viewer_type+"\" not properly defined");
	}

	public synchronized void addViewerModelClass(String viewer_type, Class viewerModelClass) {

		if(viewer_type==null) throw new IllegalArgumentException("viewer_type can't be null");

		if(viewerModelClass==null) throw new IllegalArgumentException("viewerModelClass can't be null");

		// Registering a type again, in any letter case, replaces the earlier class.
		hm_vmc.put(viewer_type.toUpperCase(), viewerModelClass);
	}

	public synchronized void removeViewerModelClass(String viewer_type) {

		if(viewer_type==null) throw new IllegalArgumentException("viewer_type can't be null");

		hm_vmc.remove(viewer_type.toUpperCase());
	}

	/**
	 * Must run before any lookup, since it creates the map that every other method uses.
	 */
	private void initMapping() {

		// Initialize the mapping between a viewer type and its associated viewer model
		hm_vmc = new HashMap();
		addViewerModelClass("Filler", FillerViewerModel.class);
		addViewerModelClass("StaticUMD", StaticUMDViewerModel.class);
		addViewerModelClass("StreamingVideo", StreamingVideoViewerModel.class);
		addViewerModelClass("StreamingAudio", StreamingAudioViewerModel.class);
		addViewerModelClass("RALM", RALMViewerModel.class);
		addViewerModelClass("AnalogScope", AnalogScopeViewerModel.class);
		addViewerModelClass("DigitalScope", DigitalScopeViewerModel.class);
		addViewerModelClass("Border", BorderViewerModel.class);

	}
}
