/*
 * Swing panel that builds a media player from an XML layout and shows its visual container.
 * Viewers added by the caller are grouped into up to five rows, and getXMLLayout renders them into
 * that layout. start creates the MediaPlayer from the layout, binds each resulting ViewerModel to
 * the viewer of the same name (creating audio or video viewers for unknown names), and puts the
 * player's UI into the panel. stop releases the player and clears the panel, and restart is stop
 * followed by start. The static block installs the AWT UI factory and the ICGW control factory in
 * MMPRegistry once, when the class loads.
 */
package com.briberia.streaming.mediaplayer.player;

import com.briberia.streaming.mediaplayer.core.MMPRegistry;
import com.briberia.streaming.mediaplayer.core.MediaPlayer;
import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUIContainer;
import com.briberia.streaming.mediaplayer.core.control.ViewerModelAccessControl;
import com.briberia.streaming.mediaplayer.plaf.awt.AwtViewerUIFactory;
import com.briberia.streaming.mediaplayer.plaf.icgw.ICGWViewerControlFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class StreamPlayer extends JPanel
{
	private MediaPlayer mediaPlayer;
    private static final long serialVersionUID = 300L;

    static
    {
        MMPRegistry.setViewerUIFactory(new AwtViewerUIFactory());
        MMPRegistry.setViewerControlFactory(new ICGWViewerControlFactory());
    }

    private static final Logger log = Logger.getLogger(StreamPlayer.class);

    public StreamPlayer()
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    }

    /**
     * Null until start runs with a layout, so getViewerModel and getViewerModels throw a
     * NullPointerException before then.
     */
    private Hashtable m_ViewerModels = null;

    /**
     * Viewers by name, holding both those from addViewer and those that start creates for models
     * with no matching viewer.
     */
    private Hashtable m_Viewers = new Hashtable();

    /**
     * The index is the viewer's row, so rows must be 0 to 4; any other row makes addViewer throw
     * ArrayIndexOutOfBoundsException.
     */
    private LinkedList[] m_Rows = new LinkedList[5];

    private static final String g_LAYOUT_BEGIN="<?xml version=\"1.0\" encoding=\"UTF-8\"?><MirandaMediaPlayerLayout version=\"1.0\" name=\"StreamPlayer\"><DefaultProperties></DefaultProperties><SimpleGridLayout>";
    private static final String g_LAYOUT_END="</SimpleGridLayout></MirandaMediaPlayerLayout>";

    private String m_XMLLayout = null;

    /**
     * A second viewer with the same name replaces the first in the name map, but both remain in
     * the row list and both are written to the layout.
     */
    public void addViewer(BasicViewer aViewer)
    {
        m_Viewers.put(aViewer.getName(), aViewer);

        int row = aViewer.getRow();
        LinkedList aList = m_Rows[row];
        if(aList == null)
        {
            aList = new LinkedList();
            m_Rows[row] = aList;
        }
        aList.add(aViewer);
    }

    public BasicViewer getViewer(String name)
    {
        return (BasicViewer)m_Viewers.get(name);
    }

    public void setXMLLayout(String xmlLayout)
    {
        m_XMLLayout = xmlLayout;
    }

    public String getXMLLayout()
    {
        // With no viewers in any row, the last layout from setXMLLayout or start is returned. Empty
        // rows are skipped, so GR elements are not numbered by row.
        Enumeration viewers = m_Viewers.elements();
        if(viewers.hasMoreElements())
        {
            String xmlLayout = g_LAYOUT_BEGIN;
            boolean hasRows = false;
            // Only viewers from addViewer are in m_Rows; viewers that start created are held in
            // m_Viewers alone and are not written here.
            for(int i=0; i<m_Rows.length; i++)
            {
                LinkedList aList = m_Rows[i];
                if(aList != null)
                {
                    hasRows = true;
                    xmlLayout += "<GR>";
                    ListIterator iter = aList.listIterator();
                    while(iter.hasNext())
                    {
                        BasicViewer aViewer = (BasicViewer)iter.next();
                        xmlLayout += aViewer.getXMLLayout();
                    }
                    xmlLayout += "</GR>";
                }
            }
            xmlLayout += g_LAYOUT_END;
            if(hasRows)
                m_XMLLayout = xmlLayout;
        }
        return m_XMLLayout;
    }

	public void restart()
	{
        stop();
        start();
	}

    public ViewerModel getViewerModel(String name)
    {
        return (ViewerModel)m_ViewerModels.get(name); 
    }

    public Collection getViewerModels()
    {
        return m_ViewerModels.values(); 
    }

    /**
     * Does nothing when getXMLLayout gives null. The player is built from m_XMLLayout, which that
     * call has just refreshed from the viewers. Any exception is logged and undone by stop.
     */
    public void start()
    {
        if(getXMLLayout() != null)
        {
            ViewerModelAccessControl accessControl = null;
            try
            {
                mediaPlayer = MediaPlayer.createMediaPlayer(m_XMLLayout);
                Object[] controls = mediaPlayer.getControls();
                // Only the first ViewerModelAccessControl is used; without one, no models are
                // recorded or bound.
                for(int i = 0; i < controls.length; i++)
                {
                    Object control = controls[i];
                    if(control instanceof ViewerModelAccessControl)
                    {
                        accessControl = (ViewerModelAccessControl)control;
                        break;
                    }
                }

                m_ViewerModels = new Hashtable();
                if(accessControl != null)
                {
                    ListIterator viewerModels = accessControl.getViewerModels().listIterator();
                    ViewerModel aViewerModel;
                    BasicViewer aViewer;
                    String name;
                    Object existing;
                    // row stays 0, so every viewer created here gets row 0.
                    int row = 0;
                    while(viewerModels.hasNext())
                    {
                        aViewerModel = (ViewerModel)viewerModels.next();
                        name = aViewerModel.getViewerName(); 
                        m_ViewerModels.put(name, aViewerModel);
                        existing = m_Viewers.get(name);
                        aViewer = null;
                        // A viewer from addViewer is reused, and setViewerModel reloads its fields
                        // from the new model.
                        if(existing != null)
                        {
                            aViewer = (BasicViewer)existing;
                        }
                        else
                        {
                            // Media types other than "StreamingVideo" and "StreamingAudio" give no
                            // viewer, but the model is still listed in m_ViewerModels.
                            aViewer = createViewer(aViewerModel, row);
                            if(aViewer != null)
                            {
                                m_Viewers.put(name, aViewer); 
                            }
                        }
                        if(aViewer != null)
                            aViewer.setViewerModel(aViewerModel);
                    }
                }

                ViewerUIContainer container = mediaPlayer.getLayoutViewerUIContainer();
                // The player is started only after its container is shown. A container that is not
                // a JComponent is treated as a failure, and the player is released.
                if(container instanceof JComponent)
                {
                    Component m_visualComp = (Component)container;
                    removeAll();
                    add(m_visualComp, BorderLayout.CENTER);
                    revalidate();
                    mediaPlayer.start();
                }
                else
                {
                    stop();
                    log.warn("start - Player creation failed: incompatible type");
                }
            }
            catch(Exception ex)
            {
                log.error("start", ex);
                stop();
            }
        }
    }

    /**
     * Without a player, only the panel is cleared, so this may be called when nothing is running.
     */
    public void stop()
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.close();
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
        removeAll();
        repaint();
    }

    private BasicViewer createViewer(ViewerModel aViewerModel, int row)
    {
        // Every viewer made here has a null anchor, which getXMLLayout writes as the text null.
        String mediaType, name, anchor = null;
        mediaType = aViewerModel.getMediaType();
        name = aViewerModel.getViewerName();
        if(mediaType.equals("StreamingVideo"))
        {
            return new VideoViewer(name, anchor, row);
        }
        if(mediaType.equals("StreamingAudio"))
        {
            return new AudioViewer(name, anchor, row);
        }
        return null;
    }

}
