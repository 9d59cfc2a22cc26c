/*
 * Adds VBI caption settings and cached aspect-ratio and frame-rate controls to the base viewer.
 * The VBI values are held in fields, appended as PREF XML lines after the parent's preferences in
 * doGetPrefs, and read back from the viewer model in doSetPrefs. The control getters call
 * findControls only while their cache is empty. hasControl fills those caches, and
 * invalidateControls empties them so the next getter call searches again.
 */
package com.briberia.streaming.mediaplayer.player;

import com.briberia.streaming.mediaplayer.core.viewermodel.VideoParam;
import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StreamingVideoViewerUI;
import com.briberia.streaming.tools.media.controls.AspectRatioControl;

import javax.media.control.FrameRateControl;

public class VideoViewer extends BasicViewer implements VideoParam {

    /**
     * A null URL or a value of -1 marks a setting as unset, and doGetPrefs leaves unset settings
     * out of the output.
     */
    private String m_VBISourceURL = null;
    private int m_VBIParserMode = -1;
    private int m_VBIFontMinSize = -1;
    private int m_VBISyncRefresh = -1;

    private AspectRatioControl m_ARControl;
    private FrameRateControl m_FrameRateControl;

    /**
     *  Constructor
     *
     */
    public VideoViewer(String name, String anchor, int row) {
        super("StreamingVideo", name, anchor, row);
    }

    /**
     *  Get the AspectRatio control
     *
     */
    public AspectRatioControl getAspectRatioControl() {

        // If findControls stores nothing, this returns null, and every later call searches again.
        if (m_ARControl == null)
            findControls();

        return m_ARControl;
    }

    /**
    * Get the FrameRate control
    *
    */
    public FrameRateControl getFrameRateControl() {

        if (m_FrameRateControl == null)
            findControls();

        return m_FrameRateControl;
    }

    public void vbiSourceURL(String url) {
        m_VBISourceURL = url;
    }

    public void vbiParserMode(int i) {
        m_VBIParserMode = i;
    }

    public void vbiFontMinSize(int i) {
        m_VBIFontMinSize = i;
    }

    public void vbiSyncRefresh(int i) {
        m_VBISyncRefresh = i;
    }

    public StreamingVideoViewerUI getViewerUI() {

        try {
            if (m_ViewerModel == null)
                return null;

            // A missing model, a UI of another class (failed cast) or any exception from the model
            // all yield null instead of propagating.
            return (StreamingVideoViewerUI)
                    m_ViewerModel.getViewerUI();
        } catch (Exception e) {

        }
        return null;
    }

    protected String doGetPrefs() {

        String s = super.doGetPrefs();

        if (m_VBISourceURL != null)
            s += "            <PREF name=\"" +
                    "VBISourceURL" + "\">"
                    + escapeXml(m_VBISourceURL) +
                    "</PREF>\n";

        // Only non-negative values are written: 0 is written, while the unset value -1 is skipped.
        if (m_VBIParserMode > -1)
            s += "            <PREF name=\"" +
                    "VBIParserMode" + "\">"
                    + m_VBIParserMode +
                    "</PREF>\n";

        if (m_VBIFontMinSize > -1)
            s += "            <PREF name=\"" +
                    "VBIFontMinSize" + "\">"
                    + m_VBIFontMinSize +
                    "</PREF>\n";

        // The int is written as a boolean: 0 gives "false", and any other non-negative value, such
        // as 2, gives "true".
        if (m_VBISyncRefresh > -1)
            s += "            <PREF name=\"" +
                    "VBISyncRefresh" + "\">"
                    +
                    ((m_VBISyncRefresh == 0) ? "false" : "true")
                    +
                    "</PREF>\n";

        return s;
    }

    protected void doSetPrefs() {

        // Without a model nothing is read, not even the parent's preferences, so all fields keep
        // their earlier values.
        if (m_ViewerModel != null) {

            super.doSetPrefs();

            // If a read throws, the fields assigned before it keep their new values and the rest
            // keep their old ones.
            try {
                m_VBISourceURL =
                        m_ViewerModel.getProperty("VBISourceURL");
                // A preference that is absent falls back to -1, which resets the field to unset.
                m_VBIParserMode =
                        getIntPref("VBIParserMode", -1);
                m_VBIFontMinSize =
                        getIntPref("VBIFontMinSize", -1);
                m_VBISyncRefresh =
                        getBooleanPref("VBISyncRefresh");
            } catch (Exception e) {
            }

        }
    }

    /**
    *  Is the control instance relevant to us?
    *
    */
    protected synchronized boolean hasControl(Object control) {

        if (!super.hasControl(control)) {

            // A control that matches neither type is not claimed and returns false.
            if (control instanceof AspectRatioControl) {
                m_ARControl = (AspectRatioControl) control;
                return true;
            }

            if (control instanceof FrameRateControl) {
                m_FrameRateControl = (FrameRateControl) control;
                return true;
            }
        }
        return false;
    }

    /**
    *  The controls instances are now invalid
    *
    */
    protected synchronized void invalidateControls() {

        super.invalidateControls();

        // Clearing both caches makes the next getAspectRatioControl or getFrameRateControl call
        // run findControls again.
        m_ARControl = null;
        m_FrameRateControl = null;
    }
}
