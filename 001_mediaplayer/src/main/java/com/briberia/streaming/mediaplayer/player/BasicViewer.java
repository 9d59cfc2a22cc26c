/*
 * Base for the player's viewers. It keeps a viewer's name, anchor, row, size, background, buffer
 * threshold and source URL, and renders them as a GD/Viewer XML fragment for the player layout.
 * Setters copy each change to the bound ViewerModel as a property and set m_Changed, so the next
 * getXMLLayout rebuilds the fragment. setViewerModel registers this object as listener and pulls
 * the stored properties back through doSetPrefs, which subclasses extend along with doGetPrefs.
 * Bitrate and RTP controls are looked up lazily from the model and dropped whenever a
 * stream-started event arrives.
 */
package com.briberia.streaming.mediaplayer.player;

import com.briberia.common.xml.PrefTag;
import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.event.StreamStartedEvent;
import com.briberia.streaming.mediaplayer.core.event.ViewerModelEvent;
import com.briberia.streaming.mediaplayer.core.event.ViewerModelEventListener;
import com.briberia.streaming.mediaplayer.core.util.RtpMediaStreamReader;
import com.briberia.streaming.mediaplayer.core.viewermodel.ViewerParam;

import javax.media.control.BitRateControl;
import javax.media.rtp.RTPControl;

public abstract class BasicViewer implements PrefTag, ViewerParam, ViewerModelEventListener
{
    /**
     * True means the cached m_XMLLayout is stale and must be rebuilt; it starts true so the first
     * call builds it.
     */
    protected boolean m_Changed = true;
    protected String m_XMLLayout = null;
    protected ViewerModel m_ViewerModel = null;
    /**
     * Element 1 of each array is only a label; getXMLLayout uses elements 0, 2 and 4 around the
     * escaped values.
     */
    protected static final String[] GD_OPEN = {"      <GD anchor=\"", "ANCHOR", "\">\n" };
    protected static final String GD_CLOSE = "      </GD>\n";
    protected static final String[] VIEWER_OPEN = {"         <Viewer type=\"", "TYPE", "\" name=\"", "NAME", "\">\n"};
    protected static final String VIEWER_CLOSE = "         </Viewer>\n";
    protected static final String SOURCE_URL = "SourceURL";
    private String m_Name = "Default", m_SourceURL = null, m_Type, m_Anchor;
    private int m_Width = 0, m_Height = 0;
    private String m_Background = null;
    /**
     * A threshold of -1 means none is set, and none is written to the layout.
     */
    private int m_Row, m_BufferMinThresh = -1;
	private BitRateControl m_BitRateControl = null;
	private RTPControl m_RtpControl = null;

    protected BasicViewer(String type, String name, String anchor, int row)
    {
        m_Name = name;
        m_Anchor = anchor;
        m_Type = type;
        m_Row = row;
    }

    public String getName()
    {
        return m_Name;
    }

    public int getRow()
    {
        return m_Row;
    }

    /**
     * vm must not be null. The listener is added before the prefs are read, so stream events are
     * seen from the moment of binding.
     */
    public void setViewerModel(ViewerModel vm)
    {
        m_ViewerModel = vm;

        m_ViewerModel.addViewerModelEventListener(this);

        doSetPrefs();
    }

    public ViewerModel getViewerModel()
    {
        return m_ViewerModel;
    }

    public void start()
    {
        if(m_ViewerModel != null)
            m_ViewerModel.start();
    } 

    public void close()
    {
        if(m_ViewerModel != null)
        {
            m_ViewerModel.removeViewerModelEventListener(this);
            m_ViewerModel.close();
        }
    } 

    /**
     * Unlike close, this keeps the listener registered, so the restarted stream's start event
     * still clears the cached controls.
     */
    public void restart()
    {
        if(m_ViewerModel != null)
        {
            m_ViewerModel.close();
            m_ViewerModel.start();
        }
    }

    public void setDimension(int w, int h)
    {
        m_Width = w;
        m_Height = h;
        m_Changed = true;
        if(m_ViewerModel != null)
        {
            m_ViewerModel.setProperty("Width", Integer.toString(w));
            m_ViewerModel.setProperty("Height", Integer.toString(h));
        }
    }
    public void width(int w)
    {
        m_Width = w;
        m_Changed = true;
        if(m_ViewerModel != null)
            m_ViewerModel.setProperty("Width", Integer.toString(w));
    }
    public int width()
    {
        return m_Width;
    }
    public void height(int h)
    {
        m_Height = h;
        m_Changed = true;
        if(m_ViewerModel != null)
            m_ViewerModel.setProperty("Height", Integer.toString(h));
    }
    public int height()
    {
        return m_Height;
    }

    public int bufferMinimumThreshold()
    {
        return m_BufferMinThresh;
    }

    /**
     * Example: val 2000 enables the threshold on each RTP buffer control, with a minimum of 2000
     * and a buffer length of 3000, which keeps the length 1000 above the threshold. Without a
     * model, only the field and the changed flag are set.
     */
    public void bufferMinimumThreshold(int val)
    {
        m_BufferMinThresh = val;
        m_Changed = true;
        if(m_ViewerModel != null)
        {
            m_ViewerModel.setProperty("BufferMinimumThreshold", Integer.toString(val));
            Object[] controls = m_ViewerModel.getControls(); 
            // The property has already been set when this returns, but no control is touched.
            if(controls == null)
                return;
            for(int i=0; i < controls.length; i++)
            {
                Object control = controls[i];
                if(control instanceof RtpMediaStreamReader.RtpBufferControl)
                {
                    RtpMediaStreamReader.RtpBufferControl bc = (RtpMediaStreamReader.RtpBufferControl)control;
                    bc.bufferControl.setEnabledThreshold(true);
                    bc.bufferControl.setBufferLength(val + 1000);
                    bc.bufferControl.setMinimumThreshold(val);
                }
            }
        }
    }

    public void sourceURL(String url)
    {
        m_SourceURL = url;
        m_Changed = true;
        if(m_ViewerModel != null)
        {
            m_ViewerModel.setProperty(SOURCE_URL, url);
        }
    }

	/**
	 * If no such control exists, each call scans the model's controls again.
	 */
	public BitRateControl getBitrateControl()
    {
		if(m_BitRateControl == null)
    		findControls();
		return m_BitRateControl;
    }

    public RTPControl getRtpControl()
    {
		if(m_RtpControl == null)
    		findControls();
		return m_RtpControl;
    }

    public String sourceURL()
    {
        return m_SourceURL;
    }

    /**
     * The given text is kept as is and returned until a setter marks the viewer changed.
     */
    public void setXMLLayout(String xmlLayout)
    {
        m_XMLLayout = xmlLayout;
        m_Changed = false;
    }

    /**
     * Example: anchor "a&b" and name "v1" yield a GD element with anchor "a&amp;b" around a Viewer
     * element carrying the type, the name and the prefs; the type goes in without escaping. A null
     * anchor appears as the text null, since escapeXml returns null and string concatenation
     * writes it that way.
     */
    public String getXMLLayout()
    {
        if(m_Changed)
        {
            m_XMLLayout  = "" + GD_OPEN[0] + escapeXml(m_Anchor) + GD_OPEN[2];
            m_XMLLayout += VIEWER_OPEN[0] + m_Type + VIEWER_OPEN[2] + escapeXml(m_Name) + VIEWER_OPEN[4];
            m_XMLLayout += doGetPrefs();
            m_XMLLayout += VIEWER_CLOSE;
            m_XMLLayout += GD_CLOSE;
        }

        m_Changed = false;

        return m_XMLLayout;
    }

    protected String doGetPrefs()
    {
        // Width, Height and SourceURL are always written, Background only when set, and the
        // threshold only when it is 0 or more. A null source URL appears as the text null.
        String prefs = "            <PREF name=\"" + "Width" + "\">" + Integer.toString(m_Width) + "</PREF>\n";
        prefs += "            <PREF name=\"" + "Height" + "\">" + Integer.toString(m_Height) + "</PREF>\n";
        if(m_Background != null)
        {
            prefs += "            <PREF name=\"" + "Background" + "\">" + m_Background + "</PREF>\n";
        }
        if(m_BufferMinThresh >= 0)
        {
            prefs += "            <PREF name=\"" + "BufferMinimumThreshold" + "\">" + m_BufferMinThresh + "</PREF>\n";
        }
        prefs += "            <PREF name=\"" + SOURCE_URL + "\">" + escapeXml(m_SourceURL) + "</PREF>\n";
        return prefs;
    }

    /**
     * Replaces the five XML special characters with entities, so Tom & "Jerry" becomes Tom &amp;
     * &quot;Jerry&quot;; null stays null.
     */
    protected static String escapeXml(String s)
    {
        if(s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Does nothing without a model. Otherwise it always marks the layout changed, even if reading
     * failed partway.
     */
    protected void doSetPrefs()
    {
        if(m_ViewerModel != null)
        {
            try
            {
                m_SourceURL = m_ViewerModel.getProperty(SOURCE_URL);
                m_Width = getIntPref("Width", 0);
                m_Height = getIntPref("Height", 0);
                m_Background = m_ViewerModel.getProperty("Background");
                m_BufferMinThresh = getIntPref("BufferMinimumThreshold", -1);
            }
            catch(Exception ex)
            {
            }
            m_Changed = true;
        }
    }

    /**
     * Returns the default i when the property is missing or is not an integer, such as "abc" or
     * "12.5". A model must be bound.
     */
    protected int getIntPref(String pref, int i)
    {
        String val = m_ViewerModel.getProperty(pref);
        if(val != null)
        {
            try
            {
                i = Integer.parseInt(val);
            }
            catch(Exception ex)
            {
            }
        }
        return i;
    }

    /**
     * Maps a missing property to -1, "true" in any letter case to 1, and any other text to 0, so
     * "yes" gives 0.
     */
    protected int getBooleanPref(String pref)
    {
        int b = -1;
        String val = m_ViewerModel.getProperty(pref);
        if(val != null)
        {
            try
            {
                b = Boolean.valueOf(val).booleanValue() ? 1 : 0;
            }
            catch(Exception ex)
            {
            }
        }
        return b;
    }

    protected void findControls()
    {
        if(m_ViewerModel != null)
        {
		    Object[] ctrls = m_ViewerModel.getControls();
		    for(int i=0;ctrls != null && i<ctrls.length;i++)
		    {
                hasControl(ctrls[i]);
		    }
        }
    }

    /**
     * BitRateControl is tested first, so an object implementing both interfaces is stored only as
     * the bitrate control, and later matches replace earlier ones. This is synchronized with
     * invalidateControls, so storing and clearing do not interleave.
     */
    protected synchronized boolean hasControl(Object ctrl)
    {
        if(ctrl instanceof BitRateControl)
        {
            m_BitRateControl = (BitRateControl)ctrl;
            return true;
        }
        if(ctrl instanceof RTPControl)
        {
            m_RtpControl = (RTPControl)ctrl;
            return true;
        }
        return false;
    }

    protected synchronized void invalidateControls()
    {
        m_BitRateControl = null;
        m_RtpControl = null;
    }

    /**
     * A new stream may bring new control objects, so the cached ones are dropped and looked up
     * again on the next getter call.
     */
    public void viewerModelEventUpdate(ViewerModelEvent event)
    {
        if(event instanceof StreamStartedEvent)
        {
            invalidateControls();
        }
    }

}
