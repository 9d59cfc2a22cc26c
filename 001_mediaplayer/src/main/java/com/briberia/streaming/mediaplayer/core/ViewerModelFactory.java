package com.briberia.streaming.mediaplayer.core;

/**
 * Interface used to create ViewerModels.
 */
public interface ViewerModelFactory {

    /**
     * Creates an instance for a specified type.
     *
     * @param type The type of viewer that this item has for viewing its contents.
     * @return A ViewerModel for viewing the type data.
     */
    public ViewerModel createViewerModel(String type);
}
