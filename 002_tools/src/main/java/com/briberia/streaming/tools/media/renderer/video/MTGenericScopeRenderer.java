package com.briberia.streaming.tools.media.renderer.video;

import com.briberia.streaming.tools.media.util.scope.AbstractSubRenderer;
import com.briberia.streaming.tools.media.util.scope.SourceInfo;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Manager;
import javax.media.ResourceUnavailableException;
import javax.media.renderer.VideoRenderer;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Base for the scope renderers. Each buffer is validated and described by the subclass, its header
 * is stripped, and its 10-bit samples are unpacked into a hold buffer. The sub-renderer then gets
 * the samples, and the result is drawn on an AWT Canvas or a Swing component.
 */
public abstract class MTGenericScopeRenderer implements VideoRenderer
{

    private static final Logger log = Logger.getLogger(MTGenericScopeRenderer.class);

    /*** CONSTANTS ***/
    /**
     * Input format version number.
     */
    protected int IN_BUFFER_VERSION_NUMBER = 0;

    /**************************** RENDERER ****************************/

    /**** INPUT BUFFER ****/
    private Format inFormat;
    /**
     * Subclass constructors fill this. setInputFormat accepts only a format matching one of its
     * entries.
     */
    protected Format[] supportedInputFormats;

    /**** CONTROLS ****/
    private volatile boolean paused;

    /**** DATA ****/
    private int[] holdBuffer;
    /**
     * Count of valid samples in holdBuffer, which can be fewer than its length.
     */
    private int holdBufferLen;
    /**
     * Guards only the unpack loop in process.
     */
    private Object holdBufferLock = new Object();

    /**** SCOPE INFO ****/
    protected boolean enableScopeInfo = true;
    /**
     * Offset of the scope info text from the component's top-left corner, in pixels.
     */
    protected int scopeInfoX = 20;
    protected int scopeInfoY = 20;
    protected Font scopeInfoFont;
    protected Color scopeInfoColor;

    /**** VALIDATION ****/
    private SourceInfo sourceInfo = new SourceInfo();

    /**** COMPONENT ****/
    protected Component myComponent = null;

    /**************************** SCOPES ****************************/

    /**** GENERAL ****/
    protected AbstractSubRenderer subRenderer;
    /**
     * Offscreen graticule image and its graphics. Both are built when offScrImg is null, at the
     * component size of that moment, again for each new sub-renderer (bufferOwner), and again
     * when the component is resized to a new, non-empty size.
     */
    private Graphics bufferG;
    private Image offScrImg;
    private AbstractSubRenderer bufferOwner;

    /**************************** METHODS ****************************/

    /**
     * Retrieve the hold buffer size (in samples)
     *
     * @return hold buffer length (samples)
     */
    protected abstract int getHoldBufferSize();

    /**
     * Retrieve the adaptor attached to the master control
     *
     * @return master control object
     */
    protected abstract Object getMasterControlAdaptor();

    /**
     * Create a new subrenderer
     *
     * @return the subrenderer
     */
    protected abstract AbstractSubRenderer createSubRenderer();

    /*
     * Preprocess input buffer and populate source info.
     *
     * @param buffer input buffer
     * @param sourceInfo details about the source video format
     *
     * @return true if validation successful, false otherwise
     */

    protected abstract boolean preProcessValidate(Buffer buffer, SourceInfo sourceInfo);

    /**
     * Test and see if supports any of the specified formats.
     *
     * @param input format to be tested
     * @param supported list of supported formats
     *
     * @return true if the input format matches any of the supported formats
     */
    public static boolean matches(Format input, Format supported[])
    {
	// The first supported entry that matches wins. An empty array never matches.
	for (int i = 0; i < supported.length; i++)
	{
	    if (input.matches(supported[i]))
	    {
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns the list of formats supported at the input.
     *
     * @return the list of supported input formats.
     */
    public Format[] getSupportedInputFormats()
    {
	return supportedInputFormats;
    }

    /**
     * Set the data input format.
     *
     * @return input format, or null if it is not supported
     */
    public Format setInputFormat(Format format)
    {
	if (!matches(format, supportedInputFormats))
	{
	    return null;
	}
	else
	{
	    inFormat = format;
	    return format;
	}
    }

    /**
     * Retrieve currently valid input format
     *
     * @return input format
     */
    protected Format getInputFormat()
    {
	return inFormat;
    }

    /**
     * The implementation of this Renderer's open()
     */
    public void open() throws ResourceUnavailableException
    {
    }

    /**
     * The implementation of this Renderer's close().
     */
    public void close()
    {
	reset();
    }

    /**
     * The implementation of this Renderer's reset()
     */
    public void reset()
    {
	// The hold buffer is reallocated on the next process call. The graticule image is kept.
	holdBuffer = null;

	if (subRenderer != null)
	{
	    subRenderer.dispose();
	    subRenderer = null;
	}
    }

    /**
     * Find the first control that is an instance of the given class name.
     */
    public Object getControl(String controlType)
    {
	try
	{
	    // An unknown class name is caught and gives null, the same as no matching control.
	    Class cls = Class.forName(controlType);
	    Object[] allCtrls = getControls();
	    for (int i = 0; i < allCtrls.length; i++)
	    {
		if (cls.isInstance(allCtrls[i]))
		{
		    return allCtrls[i];
		}
	    }
	}
	catch (Exception e)
	{
	    return null;
	}
	return null;
    }

    /**
     * Returns the master control followed by the subrenderer's controls.
     */
    public Object[] getControls()
    {
	// The master control goes at index 0, then the sub-renderer controls. Example: three sub
	// controls give an array of four. If the adaptor is null, the last slot stays null.
	Object[] subRendCtrls = null;
	int addIndex = 0;

	if (subRenderer != null)
	    subRendCtrls = subRenderer.getControls();
	else
	    log.warn("getControls - SubRenderer not available");

	Object[] newArray;
	if (subRendCtrls != null && subRendCtrls.length > 0)
	    newArray = new Object[subRendCtrls.length + 1]; // allocate room for master control and subrenderer controls
	else
	    newArray = new Object[1]; // allocate room for master control

	Object masterControl = getMasterControlAdaptor();
	if (masterControl != null)
	    newArray[addIndex++] = masterControl;

	if (subRendCtrls != null && subRendCtrls.length > 0)
	{
	    System.arraycopy(subRendCtrls, 0, newArray, addIndex, subRendCtrls.length);
	    addIndex += subRendCtrls.length;
	}

	return newArray;
    }

    /**
     * The implementation of this Renderer's start().
     */
    public void start()
    {

    }

    /**
     * The implementation of this Renderer's stop().
     */
    public void stop()
    {

    }

    /**
     * Set a rectangular region for displaying the video.
     */
    public void setBounds(Rectangle rect)
    {
	// Not implemented

    };

    public boolean setComponent(Component comp)
    {
	// N/A
	return false;
    };

    /**
     * Get a rectangular region for displaying the video.
     *
     * @return actual rectangle used.
     */
    public Rectangle getBounds()
    {
	// Not implemented
	return null;
    };

    /**
     * Get the visual component associated with this renderer. The Player obtains the visual component from a renderer during Realized state.
     */
    public Component getComponent()
    {
	// Created before the component, because addNotify calls updateDrawingContext on it.
	if (subRenderer == null)
	    subRenderer = createSubRenderer();

	if (myComponent == null)
	{
	    boolean lightweight = false;
	    // Manager.LIGHTWEIGHT_RENDERER set to true selects the Swing JComponent. Otherwise an AWT
	    // Canvas is used.
	    Boolean hint = (Boolean) Manager.getHint(Manager.LIGHTWEIGHT_RENDERER);
	    if (hint != null && hint.booleanValue())
	    {
		lightweight = true;
	    }

	    // Create whatever type of component
	    if (lightweight)
	    {
		myComponent = new LightComponent();
	    }
	    else
	    {
		myComponent = new HeavyComponent();
	    }

	    myComponent.addComponentListener(new ComponentListener()
	    {
		public void componentHidden(ComponentEvent componentEvent)
		{
		    // While hidden, process returns BUFFER_PROCESSED_OK without validating or drawing.
		    paused = true;
		}

		public void componentMoved(ComponentEvent componentEvent)
		{
		}

		public void componentResized(ComponentEvent componentEvent)
		{
		    // Adapt the drawing context to the new component size

		    if (subRenderer != null)
		    {
			Dimension mySize = myComponent.getSize(); // new size
			// The graticule image is made while offScrImg is null, and again when the component
			// takes a new, non-empty size (an image cannot be 0 wide or high).
			if (offScrImg == null || (mySize.width > 0 && mySize.height > 0
				&& (offScrImg.getWidth(null) != mySize.width || offScrImg.getHeight(null) != mySize.height)))
			{
			    createGraticuleBuffer(mySize);
			    subRenderer.updateDrawingContext(mySize);
			}
			subRenderer.updateDrawingContext(mySize);
		    }
		}

		public void componentShown(ComponentEvent componentEvent)
		{
		    paused = false;
		}
	    });
	}
	return myComponent;
    }

    /**
     * The renderer must implement this method.
     * <p>
     * This method is called to process the media Buffer. The Buffer is processed and then rendered at the scheduled presentation time.
     *
     * @param buffer contains the media data.
     *
     * @return BUFFER_PROCESSED_OK if processing is successful. Other possible return codes are defined in PlugIn.
     */
    public int process(Buffer buffer)
    {
	// With no component, or while hidden, buffers are reported as processed and dropped.
	if (myComponent == null || paused)
	    return BUFFER_PROCESSED_OK;

	// Validate buffer
	if (!preProcessValidate(buffer, sourceInfo))
	    return BUFFER_PROCESSED_FAILED;

	// Validation above has already ensured the 4-byte header is present.
	byte[] inData = (byte[]) buffer.getData();
	int inLength = buffer.getLength();
	int inOffset = buffer.getOffset();

	// Create hold buffer we need to
	if (holdBuffer == null)
	{
	    int size = getHoldBufferSize();
	    log.debug("[process] Initialize hold buffer, size=" + size);
	    holdBuffer = new int[size];
	}

	// Process input buffer into holdBuffer
	synchronized (holdBufferLock)
	{
	    // Skips the header. What remains is a series of two-byte samples.
	    inOffset += 4;
	    inLength -= 4;

	    // An odd trailing byte is ignored and the count is capped at the buffer length. Example:
	    // 3605 bytes leave 3601, giving 1800 samples.
	    holdBufferLen = Math.min(inLength / 2, holdBuffer.length);
	    for (int i = 0; i < holdBufferLen; i++)
	    {
		// 10-bit sample. The low two bits of the first byte are the high bits, and the second byte
		// the low eight. Example: 0x02, 0x80 gives 640.
		holdBuffer[i] = ((inData[inOffset + (2 * i)] & 0x03) << 8) | (inData[inOffset + (2 * i) + 1] & 0x0ff);
	    }

	}

	// Draw scope if valid
	if (subRenderer != null)
	    subRenderer.process(sourceInfo, holdBuffer, holdBufferLen);

	if (myComponent != null)
	    myComponent.repaint();

	return BUFFER_PROCESSED_OK;
    }

    /**
     * Implements the custom rendering
     */
    private void paint(Graphics g)
    {
	if (subRenderer == null)
	    return;

	if (myComponent != null)
	{
	    // The first paint of a sub-renderer only builds the graticule image and draws no
	    // graticule. Later paints copy it in before the trace.
	    if (offScrImg == null || bufferOwner != subRenderer)
	    {
		Dimension mySize = myComponent.getSize();
		createGraticuleBuffer(mySize);
		subRenderer.updateDrawingContext(mySize);
	    }
	    else
	    {
		g.drawImage(offScrImg, 0, 0, myComponent);
	    }
	}

	// The trace goes over the graticule, and the info text comes last so it stays on top.
	subRenderer.paint(g);

	if (enableScopeInfo)
	    paintScopeInfo(g);
    }

    // Create a buffered image of our graticule
    private void createGraticuleBuffer(Dimension size)
    {
	// Return if no component to draw upon
	if (myComponent == null)
	    return;

	// Create offscreen image buffer
	offScrImg = myComponent.createImage(size.width, size.height);

	// Create a Graphics context for the buffered image
	bufferG = offScrImg.getGraphics();

	// Enable AA
	Graphics2D bufferG2D = (Graphics2D) bufferG;
	// Antialiasing applies only to the offscreen graticule context, not to the trace or the text.
	bufferG2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	// Get our subrenderer to paint and complete graticule
	subRenderer.setBuffG(bufferG, size.width, size.height);
	bufferOwner = subRenderer;
    }

    /**
     * Implements the custom scope info
     */
    private void paintScopeInfo(Graphics g)
    {

	// Settings
	if (scopeInfoFont == null)
	    scopeInfoFont = new Font("Arial", Font.BOLD, 9);
	// When no font was set, a 9-point bold Arial is made once and kept for later paints.
	g.setFont(scopeInfoFont);
	FontMetrics fm = g.getFontMetrics();
	if (fm == null)
	    return;
	Color color;
	if (scopeInfoColor != null)
	    color = scopeInfoColor;
	else
	    color = Color.WHITE;

	// Draw text

	g.translate(scopeInfoX, scopeInfoY);

	g.setColor(color);

	// Lines sit one font height apart. The baseline is offset by the ascent, so the first line's
	// top lands at scopeInfoY.
	int lineSeparation = fm.getHeight();
	int ascent = fm.getAscent();

	int currY = 0;
	String text;

	text = sourceInfo.getFormatDescription();
	g.drawString(text, 0, currY + ascent);
	currY += lineSeparation;

	text = "LINE: " + sourceInfo.getLineDescription();
	g.drawString(text, 0, currY + ascent);
	currY += lineSeparation;

    }

    /**
     * The Canvas which displays the results if we are rendering to the screen
     */
    class HeavyComponent extends Canvas
    {

	private static final long serialVersionUID = 7981475018719910247L;

	public HeavyComponent()
	{
	    super();
	}

	/**
	 * Actual Drawing
	 */
	public synchronized void paint(Graphics g)
	{
	    MTGenericScopeRenderer.this.paint(g);
	}

	/**
	 * Actual Drawing
	 */
	public synchronized void update(Graphics g)
	{
	    // Overriding update skips the Canvas default background clear before painting.
	    MTGenericScopeRenderer.this.paint(g);
	}

	/**
	 * Preferred size
	 *
	 */
	public Dimension getPreferredSize()
	{
	    return new Dimension(320, 240);
	}

	/**
	 * Resolve any dependencies on ourselves
	 */
	public void addNotify()
	{
	    super.addNotify();
	    // Relies on getComponent having created the sub-renderer before this component.
	    subRenderer.updateDrawingContext(getSize());
	}

    }

    /**
     * The lightweight JComponent which displays the results if we are rendering to the screen
     */
    class LightComponent extends JComponent
    {

	private static final long serialVersionUID = 1047847927784240883L;

	// Initialize ourselves with specific size
	public LightComponent()
	{
	    super();
	    setPreferredSize(new Dimension(320, 256));
	}

	/**
	 * Actual Drawing
	 */
	public synchronized void paint(Graphics g)
	{
	    MTGenericScopeRenderer.this.paint(g);
	}

	/**
	 * Actual Drawing
	 */
	public synchronized void update(Graphics g)
	{
	}

	/**
	 * Preferred size
	 *
	 */
	public Dimension getPreferredSize()
	{
	    return new Dimension(320, 240);
	}

	/**
	 * Resolve any dependencies on ourselves
	 */
	public void addNotify()
	{
	    super.addNotify();
	    subRenderer.updateDrawingContext(getSize());
	}
    }

}
