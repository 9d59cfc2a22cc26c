/*
 * Audio viewer that adds meter display settings to those kept by BasicViewer. doSetPrefs, which
 * the base class calls from setViewerModel, copies the audio properties from the viewer model into
 * fields. doGetPrefs writes back as PREF elements only the fields that hold a value, after the
 * base Width, Height and source entries. getGainControl finds the gain control among the model's
 * controls on first use and keeps it.
 */
package com.briberia.streaming.mediaplayer.player;

import com.briberia.streaming.mediaplayer.core.viewermodel.AudioParam;

import javax.media.GainControl;

public class AudioViewer extends BasicViewer implements AudioParam
{
    /**
     * Flag fields hold -1 when unset, 0 for false and 1 for true, as returned by getBooleanPref.
     * The limits and thresholds use -1 for unset, while MeterSize uses 0.
     */
    protected int m_OverloadCounterEnabled = -1, m_PhasemeterEnabled = -1, m_TicksEnabled = -1, m_LabelsEnabled = -1,
        m_MeterSize = 0, m_OCThresholdLeft = -1, m_OCThresholdRight = -1, m_MiddleZoneLimit = -1, m_TopZoneLimit = -1;
    /**
     * Null means the property was absent, and the entry is then left out of the prefs.
     */
    protected String m_MeterAlign = null, m_AudioScaleName = null, m_LowerZoneColor = null, m_MiddleZoneColor = null,
        m_TopZoneColor = null;
	protected GainControl m_GainControl;

    public AudioViewer(String name, String anchor, int row)
    {
        this("StreamingAudio", name, anchor, row);
    }

    public AudioViewer(String type, String name, String anchor, int row)
    {
        super(type, name, anchor, row);
    }

    /**
     * Returns null while no viewer model is set or no control is a GainControl. Once found, the
     * result is kept, and invalidateControls in the base class does not clear it.
     */
    public GainControl getGainControl()
    {
		if(m_GainControl == null && m_ViewerModel != null)
	    {
			Object[] ctrls = m_ViewerModel.getControls();
			// The loop does not stop at a match, so with several gain controls the last one wins.
			for(int i=0;ctrls != null && i<ctrls.length;i++)
			{
				if(ctrls[i] instanceof GainControl)
				{
					m_GainControl = (GainControl)ctrls[i];
				}
			}
	    }
		return m_GainControl;
    }

    protected String doGetPrefs()
    {
        String prefs = super.doGetPrefs();
        // A flag of 1 is written as true and 0 as false; for example, a property "TRUE" gives 1
        // from getBooleanPref and appears here as true.
        if(m_OverloadCounterEnabled > -1)
        {
            prefs += "            <PREF name=\"" + "OverloadCounterEnabled" + "\">" + (m_OverloadCounterEnabled == 0 ? "false" : "true") + "</PREF>\n";
        }
        if(m_PhasemeterEnabled > -1)
        {
            prefs += "            <PREF name=\"" + "PhasemeterEnabled" + "\">" + (m_PhasemeterEnabled == 0 ? "false" : "true") + "</PREF>\n";
        }
        if(m_TicksEnabled > -1)
        {
            prefs += "            <PREF name=\"" + "TicksEnabled" + "\">" + (m_TicksEnabled == 0 ? "false" : "true") + "</PREF>\n";
        }
        if(m_LabelsEnabled > -1)
        {
            prefs += "            <PREF name=\"" + "LabelsEnabled" + "\">" + (m_LabelsEnabled == 0 ? "false" : "true") + "</PREF>\n";
        }
        // A size of 0 or less counts as unset and is not written.
        if(m_MeterSize > 0)
        {
            prefs += "            <PREF name=\"" + "MeterSize" + "\">" + Integer.toString(m_MeterSize) + "</PREF>\n";
        }
        if(m_MeterAlign != null)
        {
            prefs += "            <PREF name=\"" + "MeterAlign" + "\">" + m_MeterAlign + "</PREF>\n";
        }
        if(m_OCThresholdLeft > -1)
        {
            prefs += "            <PREF name=\"" + "OCThresholdLeft" + "\">" + Integer.toString(m_OCThresholdLeft) + "</PREF>\n";
        }
        if(m_OCThresholdRight > -1)
        {
            prefs += "            <PREF name=\"" + "OCThresholdRight" + "\">" + Integer.toString(m_OCThresholdRight) + "</PREF>\n";
        }
        if(m_AudioScaleName != null)
        {
            prefs += "            <PREF name=\"" + "AudioScaleName" + "\">" + m_AudioScaleName + "</PREF>\n";
        }
        if(m_MiddleZoneLimit > -1)
        {
            prefs += "            <PREF name=\"" + "MiddleZoneLimit" + "\">" + Integer.toString(m_MiddleZoneLimit) + "</PREF>\n";
        }
        if(m_TopZoneLimit > -1)
        {
            prefs += "            <PREF name=\"" + "TopZoneLimit" + "\">" + Integer.toString(m_TopZoneLimit) + "</PREF>\n";
        }
        if(m_LowerZoneColor != null)
        {
            prefs += "            <PREF name=\"" + "LowerZoneColor" + "\">" + m_LowerZoneColor + "</PREF>\n";
        }
        if(m_MiddleZoneColor != null)
        {
            prefs += "            <PREF name=\"" + "MiddleZoneColor" + "\">" + m_MiddleZoneColor + "</PREF>\n";
        }
        if(m_TopZoneColor != null)
        {
            prefs += "            <PREF name=\"" + "TopZoneColor" + "\">" + m_TopZoneColor + "</PREF>\n";
        }
        return prefs;
    }

    /**
     * The base reading runs first, so Width, Height, Background, threshold and source URL are
     * loaded before the audio fields.
     */
    protected void doSetPrefs()
    {
        if(m_ViewerModel != null)
        {
            super.doSetPrefs();
            // If a call here throws, the fields after it keep their earlier values and the error
            // is ignored, so the viewer still stays bound to the model.
            try
            {
                m_OverloadCounterEnabled = getBooleanPref("OverloadCounterEnabled");
                m_PhasemeterEnabled = getBooleanPref("PhasemeterEnabled");
                m_TicksEnabled = getBooleanPref("TicksEnabled");
                m_LabelsEnabled = getBooleanPref("LabelsEnabled");
                m_MeterSize = getIntPref("MeterSize", 0);
                m_MeterAlign = m_ViewerModel.getProperty("MeterAlign");
                m_OCThresholdLeft = getIntPref("OCThresholdLeft", -1);
                m_OCThresholdRight = getIntPref("OCThresholdRight", -1);
                m_AudioScaleName = m_ViewerModel.getProperty("AudioScaleName");
                m_MiddleZoneLimit = getIntPref("MiddleZoneLimit", -1);
                m_TopZoneLimit = getIntPref("TopZoneLimit", -1);
                m_LowerZoneColor = m_ViewerModel.getProperty("LowerZoneColor");
                m_MiddleZoneColor = m_ViewerModel.getProperty("MiddleZoneColor");
                m_TopZoneColor = m_ViewerModel.getProperty("TopZoneColor");
            }
            catch(Exception ex)
            {
            }
        }
    }
}
