package com.briberia.streaming.mediaplayer.core;

import org.apache.log4j.Logger;

/**
 *
 * ViewerControlFactory implementation base
 */
public class DefaultViewerControlFactory implements ViewerControlFactory {

	private static final Logger log = Logger.getLogger(DefaultViewerControlFactory.class);

	/**
	 * Returns a ViewerControl, based on the input {@code control_type}
	 * @return always null at this level; the type is logged as not supported
	 */
	public ViewerControl createViewerControl(String control_type) {

		// At this abstract level, we don't know any ViewerControl
		// Subclass and override this method for creating new ViewerControls
	    log.warn("[createViewerControl] Viewer control type \""+control_type+"\" not supported");
		// A null control_type is not rejected here; it is logged as "null" and the method still
		// returns null.
		return null;
	}

	/**
	 * Returns a ViewerControl, based on the input {@code class_type}
	 * @param class_type Viewer Control Class to create
	 * @return always null at this level; the class type is logged as not supported
	 * @throws NullPointerException if {@code class_type} is null
	 */
	public ViewerControl createViewerControl(Class class_type) {

		// At this abstract level, we don't know any ViewerControl
		// Subclass and override this method for creating new ViewerControls
	    log.warn("[createViewerControl] Viewer control class type \""+class_type.getName()+"\" not supported");
		// Unlike the String overload, this one reads class_type.getName(), so a null class_type
		// fails before anything is logged.
		return null;
	}

}
