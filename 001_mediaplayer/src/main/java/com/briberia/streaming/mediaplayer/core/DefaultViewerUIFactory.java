package com.briberia.streaming.mediaplayer.core;

import org.apache.log4j.Logger;

/**
 *
 * ViewerUIFactory implementation base
 */
public class DefaultViewerUIFactory implements ViewerUIFactory {

	private static final Logger log = Logger.getLogger(DefaultViewerUIFactory.class);

	/**
	 * Returns a ViewerUI, based on the input {@code viewer_type}
	 * @return always null at this level; the type is logged as not supported
	 */
	public ViewerUI createViewerUI(String viewer_type) {

		// At this abstract level, we don't know any ViewerUI
		// Subclass and override this method for creating new ViewerUIs
	    log.info("[createViewerUIContainer] Viewer type \""+viewer_type+"\" not supported");
		// Every type, including null, gets null back. It is logged at info level, not warn as in
		// the control factory.
		return null;
	}

	/**
	 * Returns a ViewerUIContainer, based on the input {@code container_type}
	 * @return always null at this level; the type is logged as not supported
	 */
	public ViewerUIContainer createViewerUIContainer(String container_type) {

		// At this abstract level, we don't know any ViewerUIContainer
		// Subclass and override this method for creating new ViewerUIContainers
	    log.info("[createViewerUIContainer] Viewer container type \""+container_type+"\" not supported");
		// Callers such as MMPRegistry pass this null result straight through, so they must check
		// it themselves.
		return null;
	}

}
