package com.briberia.streaming.mediaplayer.core;

/**
 * Defines a container for a set of ViewerUI components.
 */
public interface ViewerUIContainer extends ViewerUI {

    public void add(ViewerUI viewerUI);

    /**
     * The meaning of constraints is left to the implementing container.
     */
    public void add(ViewerUI viewerUI, Object constraints);
}
