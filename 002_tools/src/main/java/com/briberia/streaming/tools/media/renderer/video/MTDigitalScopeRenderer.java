/*
 * Renders a scope display for buffers in the mtdigitalscope video format on top of
 * MTGenericScopeRenderer. For each buffer, the base class calls preProcessValidate, which reads
 * the version, format and line from a four-byte header into the shared SourceInfo. The buffer is
 * accepted only if the version is 0 and SourceInfo reports digital video. createSubRenderer builds
 * a waveform or vector scope drawer for currScopeDisplay. The lazily created MasterControlAdaptor
 * changes that mode and the base class's scope-info settings, repainting the component if it
 * exists.
 */
package com.briberia.streaming.tools.media.renderer.video;

import com.briberia.streaming.tools.media.controls.MTDigitalScopeMasterControl;
import com.briberia.streaming.tools.media.renderer.video.mtdigitalscope.VectorScopeSubRenderer;
import com.briberia.streaming.tools.media.renderer.video.mtdigitalscope.WaveformSubRenderer;
import com.briberia.streaming.tools.media.util.scope.AbstractSubRenderer;
import com.briberia.streaming.tools.media.util.scope.SourceInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.lang.reflect.Method;

import javax.media.Buffer;
import javax.media.format.VideoFormat;

import org.apache.log4j.Logger;

public class MTDigitalScopeRenderer extends MTGenericScopeRenderer
{

    private static final Logger log = Logger.getLogger(MTDigitalScopeRenderer.class);

    protected static final String PLUGIN_NAME = "MT Digital Scope Renderer";
    protected static final String CUSTOM_MTDIGITALSCOPE = "mtdigitalscope";

    /**
     * Header length. A shorter buffer fails before the header bytes at inOffset to inOffset + 3
     * are read.
     */
    private static final int IN_BUFFER_MIN_SIZE = 4; //bytes
    /**
     * Version 0 means both top bits of header byte 0 must be clear: 0x3F passes, but 0x40 gives
     * (0x40 >> 6) & 3 = 1 and fails.
     */
    private static final int IN_BUFFER_VERSION_NUMBER = 0;
    /**
     * Hold buffer length in samples for the base class. At two bytes per sample, anything past
     * 3600 bytes after the header is dropped.
     */
    private static final int HOLD_BUFFER_SIZE = 1800;

    // Current Scope Display
    private int currScopeDisplay = 1;

    /**
     * Built on the first getMasterControlAdaptor call and returned on every later call.
     */
    private MTDigitalScopeMasterControl masterControl;

    public MTDigitalScopeRenderer()
    {
	supportedInputFormats = new VideoFormat[] { new VideoFormat(CUSTOM_MTDIGITALSCOPE) };
    }

    public String getName()
    {
	return PLUGIN_NAME;
    }

    @Override
    protected AbstractSubRenderer createSubRenderer()
    {
	AbstractSubRenderer l_subRenderer = null;
	switch (currScopeDisplay)
	{
	case 2: // vector scope
	    l_subRenderer = new VectorScopeSubRenderer();
	    break;
	default:
	    l_subRenderer = new WaveformSubRenderer();
	    break;
	}
	// Sizes a new sub-renderer to the existing component. Before getComponent has run, no size is
	// passed here.
	if (myComponent != null)
	    l_subRenderer.updateDrawingContext(myComponent.getSize());
	return l_subRenderer;
    }

    @Override
    protected int getHoldBufferSize()
    {
	return HOLD_BUFFER_SIZE;
    }

    @Override
    protected Object getMasterControlAdaptor()
    {
	if (masterControl == null)
	    masterControl = new MasterControlAdaptor();
	return masterControl;
    }

    @Override
    protected boolean preProcessValidate(Buffer buffer, SourceInfo p_sourceInfo)
    {
	byte[] inData = (byte[]) buffer.getData();
	int inLength = buffer.getLength();
	int inOffset = buffer.getOffset();

	if (inLength < IN_BUFFER_MIN_SIZE)
	{
	    log.warn("[preProcessValidate] Input buffer too small (" + inLength + "), min=" + IN_BUFFER_MIN_SIZE);
	    return false;
	}

	// Sanity Checks
	int versionNumber = (inData[inOffset] >> 6) & 0x03;
	int srcFormat = (inData[inOffset + 2] >> 5) & 0x07;
	// Example: byte 2 = 0x42 and byte 3 = 0xFF give format (0x42 >> 5) & 7 = 2 and line ((0x42 &
	// 3) << 8) | 255 = 767. The masks remove sign bits from negative bytes.
	int srcLine = ((inData[inOffset + 2] & 0x03) << 8) | (inData[inOffset + 3] & 0x0ff);
	// The version is checked before p_sourceInfo is updated, so a rejected buffer leaves the
	// previous format and line in place.
	if (versionNumber != IN_BUFFER_VERSION_NUMBER)
	{
	    log.warn("[preProcessValidate] Input buffer has wrong version (" + versionNumber + "), current="
		    + IN_BUFFER_VERSION_NUMBER);
	    return false;
	}

	//  Update SourceInfo
	try
	{
	    // A setter that rejects its value throws IllegalArgumentException. That exception is
	    // turned into a false result, so process returns BUFFER_PROCESSED_FAILED instead of
	    // throwing.
	    p_sourceInfo.setVideoFormat(srcFormat);
	    p_sourceInfo.setLineNumber(srcLine);
	}
	catch (IllegalArgumentException l_e)
	{
	    log.warn("[preProcessValidate] Failed to update source info", l_e);
	    return false;
	}

	// Check if valid digital format
	if (!p_sourceInfo.isDigitalVideo())
	{
	    // Any format that SourceInfo counts as digital is accepted; no further format list is
	    // checked.
	    log.warn("[preProcessValidate] Input video not a digital format");
	    return false;
	}

	return true;
    }

    class MasterControlAdaptor implements MTDigitalScopeMasterControl
    {

	public int getScopeDisplay()
	{
	    return currScopeDisplay;
	}

	public Color getScopeBackground()
	{
	    return subRenderer.getBackgroundColor();
	}

	public void setScopeDisplay(int display)
	{
	    // An invalid mode throws before currScopeDisplay changes, so the running scope is kept.
	    switch (display)
	    {
	    case 1: // waveform
	    case 2: // vector scope
		break;
	    default:
		throw new IllegalArgumentException("Invalid scope display mode");
	    }

	    currScopeDisplay = display;

	    // Disposing the old sub-renderer before creating its replacement means the base paint sees
	    // a new bufferOwner and rebuilds the graticule image.
	    if (subRenderer != null)
	    {
		subRenderer.dispose();
		subRenderer = null;
	    }

	    subRenderer = createSubRenderer();

	    if (myComponent != null)
		myComponent.repaint();
	}

	public void setScopeInfoColor(Color color)
	{
	    if (color == null)
		throw new IllegalArgumentException("Input color can not be null");
	    scopeInfoColor = color;
	    if (myComponent != null)
		myComponent.repaint();
	}

	public void setScopeBackground(Color color)
	{
	    if (color == null)
		throw new IllegalArgumentException("Input color can not be null");
	    subRenderer.setBackgroundColor(color);
	    if (myComponent != null)
		myComponent.repaint();
	}

	public void setEnableScopeInfo(boolean enable)
	{
	    enableScopeInfo = enable;
	    if (myComponent != null)
		myComponent.repaint();
	}

	public void setScopeInfoCoord(int x, int y)
	{
	    scopeInfoX = x;
	    scopeInfoY = y;
	    if (myComponent != null)
		myComponent.repaint();
	}

	public void setScopeInfoFont(Font font)
	{
	    if (font == null)
		throw new IllegalArgumentException("Input font can not be null");
	    scopeInfoFont = font;
	    if (myComponent != null)
		myComponent.repaint();
	}

	public Component getControlComponent()
	{
	    try
	    {
		// Try to load the debug UI from the mtdigitalscope sub-package of the renderer's package
		String l_tmp = getClass().getName();
		// The adaptor's class name is the renderer's name plus $MasterControlAdaptor, so cutting
		// after the last dot leaves the package name with its trailing dot.
		int idx = l_tmp.lastIndexOf('.') + 1;
		String pkgName = l_tmp.substring(0, idx);
		String className = pkgName + "mtdigitalscope.AAA_Tester_MasterControlDebugUI";
	
		Class cls = Class.forName(className);
		Object instance = cls.newInstance();
	
		// Bind me as the master control
		Method mtd = cls.getMethod("setControl", new Class[] { Object.class });
		mtd.invoke(instance, new Object[] { this });
	
		if (!(instance instanceof Component))
		    return null;
	
		// Successful
		return (Component) instance;
	    }
	    catch (Exception e)
	    {
		// Any failure to find, create or bind the debug UI class yields null, so callers must
		// handle a missing control component.
		return null;
	    }
	}
    }

}
