package com.briberia.streaming.mediaplayer.core;

// This is an interface describing parsing constants used by MediaPlayer
public interface ViewerAttributes
{
  /**
   * Viewer element and attribute names, matched against local names.
   */
  String VIEWER_NODE_NAME = "Viewer";
  String VIEWER_NAME_KEY = "name";
  String VIEWER_TYPE_KEY = "type";
}
