/*
 * A viewer control exposes an AWT component and can be disposed.
 */
package com.briberia.streaming.mediaplayer.core;

import java.awt.Component;

public interface ViewerControl
{
  Component getControlComponent();
  void dispose();
}
