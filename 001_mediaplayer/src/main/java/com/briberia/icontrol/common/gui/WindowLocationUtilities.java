/*
 * Computes the size of one rectangle that covers every screen device, optionally shrinking each
 * screen by its insets first.
 */
package com.briberia.icontrol.common.gui;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Screen geometry helpers.
 */
public class WindowLocationUtilities {

    /**
     * @param usable true to leave out the screen insets (task bars)
     * @return the size of the union of all screens
     */
    public static Dimension getVirtualSize(boolean usable) {
        // The union starts from a zero-size rectangle at the origin, so the point (0,0) always
        // lies inside the result.
        Rectangle virtual = new Rectangle();
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (int i = 0; i < devices.length; i++) {
            GraphicsConfiguration gc = devices[i].getDefaultConfiguration();
            Rectangle bounds = gc.getBounds();
            if (usable) {
                Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
                // For example, a 1920x1080 screen at (0,0) with a 40-pixel bottom inset becomes
                // 1920x1040 at (0,0).
                bounds = new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                                       bounds.width - insets.left - insets.right,
                                       bounds.height - insets.top - insets.bottom);
            }
            virtual = virtual.union(bounds);
        }
        // Only the size is returned; the union's position is dropped.
        return virtual.getSize();
    }
}
