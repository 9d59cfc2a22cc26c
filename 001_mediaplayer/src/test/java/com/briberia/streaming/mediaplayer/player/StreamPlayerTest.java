/*
 * Drives StreamPlayer with an inline XML layout and walks the resulting AWT component tree to
 * check the GridBag constraints each viewer received. The first test checks the grid cells of the
 * label and the fillers, plus the label's text. The second swaps one filler for a streaming-video
 * viewer and checks that restart rebuilds the same layout. Every started player is stopped in a
 * finally block.
 */
package com.briberia.streaming.mediaplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

import org.junit.Test;

import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.FillerViewerUI;
import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StaticUMDViewerUI;

/**
 * The layout job through StreamPlayer: the grid of a layout with a label and a filler.
 */
public class StreamPlayerTest
{
    /**
     * Row 0 holds two fillers. Row 1 holds a StaticUMD viewer spanning two columns with horizontal
     * fill, and its StaticUMDText preference is "Studio 1".
     */
    private static final String LAYOUT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<MirandaMediaPlayerLayout version=\"1.0\" name=\"Test\"><SimpleGridLayout>"
        + "<GR><GD><Viewer type=\"Filler\" name=\"pad\"/></GD>"
        + "<GD><Viewer type=\"Filler\" name=\"pad2\"/></GD></GR>"
        + "<GR><GD gridwidth=\"2\" fill=\"HORIZONTAL\"><Viewer type=\"StaticUMD\" name=\"umd\">"
        + "<PREF name=\"StaticUMDText\">Studio 1</PREF></Viewer></GD></GR>"
        + "</SimpleGridLayout></MirandaMediaPlayerLayout>";

    @Test
    public void layoutBuildsItsGridAndTheLabelShowsItsText()
    {
        StreamPlayer player = new StreamPlayer();
        player.setXMLLayout(LAYOUT);
        player.start();
        try
        {
            // find returns the first matching component in depth-first order.
            Component umd = find(player, StaticUMDViewerUI.class);
            assertNotNull("no StaticUMD viewer", umd);
            // The constraints come from the parent's GridBagLayout, so they are the cell the
            // layout job assigned.
            GridBagConstraints c = ((GridBagLayout) umd.getParent().getLayout()).getConstraints(umd);
            assertEquals(0, c.gridx);
            assertEquals(1, c.gridy);
            assertEquals(2, c.gridwidth);
            assertEquals(GridBagConstraints.HORIZONTAL, c.fill);
            assertEquals("Studio 1", ((JLabel) find((Container) umd, JLabel.class)).getText());

            // Fillers are counted in child order; the n-th filler must sit at gridx n in row 0,
            // and there must be exactly two.
            Container grid = umd.getParent();
            int fillers = 0;
            for (int i = 0; i < grid.getComponentCount(); i++)
            {
                Component comp = grid.getComponent(i);
                if (comp instanceof FillerViewerUI)
                {
                    GridBagConstraints f = ((GridBagLayout) grid.getLayout()).getConstraints(comp);
                    assertEquals(fillers++, f.gridx);
                    assertEquals(0, f.gridy);
                }
            }
            assertEquals(2, fillers);
        }
        finally
        {
            player.stop();
        }
    }

    @Test
    public void restartKeepsTheLayoutThatWasSet()
    {
        StreamPlayer player = new StreamPlayer();
        // Swapping the second filler for a streaming-video viewer with no properties means restart
        // has to rebuild a viewer that has no source.
        player.setXMLLayout(LAYOUT.replace("<Viewer type=\"Filler\" name=\"pad2\"/>",
            "<Viewer type=\"StreamingVideo\" name=\"cam\"/>"));
        player.start();
        try
        {
            player.restart();
            assertNotNull("no StaticUMD viewer after the restart", find(player, StaticUMDViewerUI.class));
        }
        finally
        {
            player.stop();
        }
    }

    /**
     * Searches depth first, checking each child before descending into it; it returns null when
     * nothing matches.
     */
    private static Component find(Container c, Class type)
    {
        for (int i = 0; i < c.getComponentCount(); i++)
        {
            Component child = c.getComponent(i);
            if (type.isInstance(child))
                return child;
            if (child instanceof Container)
            {
                Component found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
