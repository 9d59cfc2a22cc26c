/*
 * Creates viewer controls from either a class name or a Class object.
 */
package com.briberia.streaming.mediaplayer.core;

public interface ViewerControlFactory
{
  public ViewerControl createViewerControl(String controlClassName);
  public ViewerControl createViewerControl(Class controlClass);
}
