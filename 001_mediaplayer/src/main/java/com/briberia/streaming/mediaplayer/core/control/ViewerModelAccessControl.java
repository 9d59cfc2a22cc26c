package com.briberia.streaming.mediaplayer.core.control;

import java.util.List;

/**
 * Interface used to provide multiple models.
 */
public interface ViewerModelAccessControl {

    /**
     * Returns a raw List, so callers must cast each element.
     */
    public List getViewerModels();
}
