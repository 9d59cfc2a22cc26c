/*
 * Renders a scope display for buffers in the mtanalogscope video format on top of
 * MTGenericScopeRenderer. For each buffer, the base class calls preProcessValidate, which reads a
 * four-byte header into the shared SourceInfo and rejects a buffer whose version, format or analog
 * check fails. createSubRenderer picks a waveform or vector scope drawer from currScopeDisplay.
 * MasterControlAdaptor is listed first by getControls; its setters write the base class's
 * scope-info fields or swap the sub-renderer, then repaint the component if it exists.
 */
package com.briberia.streaming.tools.media.renderer.video;

import com.briberia.streaming.tools.media.controls.MTAnalogScopeMasterControl;
import com.briberia.streaming.tools.media.renderer.video.mtanalogscope.VectorScopeSubRenderer;
import com.briberia.streaming.tools.media.renderer.video.mtanalogscope.WaveformSubRenderer;
import com.briberia.streaming.tools.media.util.scope.AbstractSubRenderer;
import com.briberia.streaming.tools.media.util.scope.SourceInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.lang.reflect.Method;

import javax.media.Buffer;
import javax.media.format.VideoFormat;

import org.apache.log4j.Logger;

public class MTAnalogScopeRenderer extends MTGenericScopeRenderer
{

    private static final Logger log = Logger.getLogger(MTAnalogScopeRenderer.class);

    protected static final String PLUGIN_NAME = "MT Analog Scope Renderer";
    protected static final String CUSTOM_MTANALOGSCOPE = "mtanalogscope";

    /**
     * Header length. A shorter buffer is rejected before the header bytes at inOffset to inOffset
     * + 3 are read.
     */
    private static final int IN_BUFFER_MIN_SIZE = 4; //bytes
    /**
     * Compared with the top two bits of header byte 0, so only the bit pattern 10 passes.
     */
    private static final int IN_BUFFER_VERSION_NUMBER = 2;
    /**
     * Hold buffer length in samples for the base class. A buffer with more than 3600 bytes after
     * its header has its extra samples dropped.
     */
    private static final int HOLD_BUFFER_SIZE = 1800;

    // Current Scope Display
    private int currScopeDisplay = 1;

    private MTAnalogScopeMasterControl masterControl;

    public MTAnalogScopeRenderer()
    {
	supportedInputFormats = new VideoFormat[] { new VideoFormat(CUSTOM_MTANALOGSCOPE) };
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
	// Sizes a new sub-renderer to the current component at once. Before getComponent has built the
	// component, no size is given here.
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
    protected boolean preProcessValidate(Buffer buffer, SourceInfo sourceInfo)
    {
	byte[] inData = (byte[]) buffer.getData();
	int inLength = buffer.getLength();
	int inOffset = buffer.getOffset();

	if (inLength < IN_BUFFER_MIN_SIZE)
	{
	    log.debug("[preProcessValidate] Input buffer too small (" + inLength + "), min=" + IN_BUFFER_MIN_SIZE);
	    return false;
	}

	// Sanity Checks
	int versionNumber = (inData[inOffset] >> 6) & 0x03;
	// Example: byte 2 = 0x25 and byte 3 = 0x0A give format 1, field (0x25 >> 2) & 7 = 1 and line
	// (1 << 8) | 10 = 266. The mask after each shift drops the sign bits that a negative byte
	// brings in.
	int srcFormat = (inData[inOffset + 2] >> 5) & 0x07;
	int srcField = (inData[inOffset + 2] >> 2) & 0x07;
	int srcLine = ((inData[inOffset + 2] & 0x03) << 8) | (inData[inOffset + 3] & 0x0ff);

	// The version is checked before sourceInfo is touched, so a wrong-version buffer leaves the
	// previous source details in place.
	if (versionNumber != IN_BUFFER_VERSION_NUMBER)
	{
	    log.debug("[preProcessValidate] Input buffer has wrong version (" + versionNumber + "), current="
		    + IN_BUFFER_VERSION_NUMBER);
	    return false;
	}

	// Update Source Info
	try
	{
	    // If a setter rejects its value, the IllegalArgumentException becomes a failed validation,
	    // which process reports as BUFFER_PROCESSED_FAILED.
	    sourceInfo.setVideoFormat(srcFormat);
	    sourceInfo.setLineNumber(srcLine);
	    sourceInfo.setColorFrame(srcField);
	}
	catch (IllegalArgumentException l_e)
	{
	    log.warn("[preProcessValidate] Failed to update source info", l_e);
	    return false;
	}

	// Check if valid analog format
	if (!sourceInfo.isAnalogVideo())
	{
	    log.warn("[preProcessValidate] Input video not an analog format");
	    return false;
	}

	// Format specific validation
	switch (sourceInfo.getVideoFormat())
	{
	// Only formats 0 and 1 pass, even among those that isAnalogVideo accepts.
	case 0:
	case 1:
	    break;
	default:
	    log.warn("[preProcessValidate] Unsupported source video format");
	    return false;
	}

	return true;
    }

    class MasterControlAdaptor implements MTAnalogScopeMasterControl
    {

	public Color getScopeBackground()
	{
	    return subRenderer.getBackgroundColor();
	}

	public int getScopeDisplay()
	{
	    return currScopeDisplay;
	}

	public void setEnableScopeInfo(boolean enable)
	{
	    enableScopeInfo = enable;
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

	public void setScopeDisplay(int display)
	{
	    // The mode is checked before it is stored, so an invalid value throws and leaves the
	    // current scope running.
	    switch (display)
	    {
	    case 1: // waveform
	    case 2: // vector scope
		break;
	    default:
		throw new IllegalArgumentException("Invalid scope display mode");
	    }

	    currScopeDisplay = display;

	    // The old sub-renderer is disposed before a new one is made. The base paint then sees a
	    // different bufferOwner and rebuilds the graticule image.
	    if (subRenderer != null)
	    {
		subRenderer.dispose();
		subRenderer = null;
	    }

	    subRenderer = createSubRenderer();

	    if (myComponent != null)
	    {
		myComponent.repaint();
	    }
	}

	public void setScopeInfoColor(Color color)
	{
	    if (color == null)
		throw new IllegalArgumentException("Input color can not be null");
	    scopeInfoColor = color;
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
		// Try to load the debug UI from the mtanalogscope sub-package of the renderer's package
		String l_tmp = getClass().getName();
		// The adaptor's class name is the renderer's name plus $MasterControlAdaptor, so cutting
		// after the last dot leaves the renderer's package with its trailing dot.
		int idx = l_tmp.lastIndexOf('.') + 1;
		String pkgName = l_tmp.substring(0, idx);
		String className = pkgName + "mtanalogscope.AAA_Tester_MasterControlDebugUI";

		// If the class is missing or has no public setControl(Object), control ends in the catch
		// and the method returns null.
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
		return null;
	    }
	}

    }

}
