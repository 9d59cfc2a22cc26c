/*
 * Viewer for streamed or captured video. The renderer's component goes into an inner panel whose
 * bounds emulate aspect-ratio fitting and cropping, with optional VBI and timecode overlays
 * stacked over it and the console added above it. When a new visual component arrives,
 * doAddNewComponent rebuilds the children, records the component's preferred size, then runs
 * setAspectRatio and processTimecode. setAspectRatio combines the BasicAspectRatio,
 * DynamicAspectRatio and KeepOriginalAspectRatio properties with the input shape to choose fit,
 * side crop or top/bottom crop. A popup submenu writes DynamicAspectRatio and reapplies the
 * layout, while replaceVisualComponent first pushes capture-control properties to a VideoControl.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.util.BasebandVideoStreamReader;
import com.briberia.streaming.mediaplayer.core.util.RtpMediaStreamReader;
import com.briberia.streaming.mediaplayer.core.viewermodel.StreamingVideoViewerModel;
import com.briberia.streaming.mediaplayer.core.viewermodel.VideoControlParam;
import com.briberia.streaming.mediaplayer.core.viewermodel.VideoParam;
import com.briberia.streaming.mediaplayer.core.viewermodel.ViewerParam;
import com.briberia.streaming.mediaplayer.plaf.awt.util.ParamUtils;
import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.timecode.TimecodeDisplayUI;
import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi.VBIDisplayUI;
import com.briberia.streaming.tools.media.capture.MTCaptureDevice;
import com.briberia.streaming.tools.media.controls.VideoControl;
import com.briberia.streaming.tools.media.effect.video.JPEGTimecodeEffect;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.media.Control;
import javax.media.Controls;
import javax.media.renderer.VideoRenderer;
import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.OverlayLayout;

import org.apache.log4j.Logger;

/**
 * Default implementation of {@link StreamingVideoViewerUI} implementation.<br>
 *
 */
public class StreamingVideoViewerUI extends StreamingViewerUI implements VideoParam, ViewerParam, VideoControlParam {

	private static final long serialVersionUID = 300L;

	private static final Logger log = Logger.getLogger(StreamingVideoViewerUI.class);

	//-------------------------------------------------------------
	// Private Constants
	//-------------------------------------------------------------
	private static final double RATIO_43 = (double) 4 / (double) 3;
	/**
	 * Shape constants: 4:3 is about 1.333 and 16:9 about 1.778. setAspectRatio uses one of them
	 * for the outer box, and is43Ratio measures against the 16:9 value.
	 */
	private static final double RATIO_169 = (double) 16 / (double) 9;

	//-------------------------------------------------------------
	// Private variables
	//-------------------------------------------------------------
	private boolean displayTimecode;
	
	/**
	 * Replaced each time processTimecode finds a timecode effect; the previous instance is
	 * disposed first.
	 */
	private TimecodeDisplayUI tcDisplayUI;
	
	/**
	 * Holds the renderer component and the overlays under an OverlayLayout; setAspectRatio sets
	 * its bounds inside this container to produce the fit or crop region.
	 */
	private JPanel m_Panel;
	
	/**
	 * Captured once, on the first setAspectRatio call, before that call overwrites the preferred
	 * size, so later calls compute from the original size rather than an already adjusted one.
	 */
	private Dimension origPrefSize;

	/**
	 * Preferred size of the last component given to doAddNewComponent; setAspectRatio does nothing
	 * until this is set.
	 */
	private Dimension inputFormatDim ;

	private VBIDisplayUI aVBIDisplayUI;

	//-------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------
	public StreamingVideoViewerUI() {
		super();
		this.m_Panel = new JPanel();
		// With no layout manager, children keep the bounds set on them explicitly, which the
		// m_Panel placement in setAspectRatio depends on.
		setLayout(null);
		
		aVBIDisplayUI = new VBIDisplayUI();
	}


	//-------------------------------------------------------------
	// extend from StreamingViewerUI
	//-------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StreamingViewerUI#onConsoleEvent(int, java.lang.Object, java.lang.Throwable)
	 */
	public void onConsoleEvent(int eventType, Object in_obj, Throwable in_trw){
		// delegate to SUPER class
		super.onConsoleEvent(eventType, in_obj, in_trw);

		// Event type 0 carrying a popup menu gets an aspect-ratio submenu appended after the
		// superclass has handled it; each such event builds a fresh submenu.
		if(eventType == 0 
			&& in_obj instanceof JPopupMenu )// check if this is the popup event
		{
			final JPopupMenu popupMenu = (JPopupMenu)in_obj;

			// create Aspect-Ratio adjustment sub-menu [START]
			final JMenu aspectMenu = new JMenu("Aspect ratio");

			// The stored value decides which entry is checked; a missing value checks Automatic.
			String aspectRatio = parent.getProperty("DynamicAspectRatio");
			((JCheckBoxMenuItem)aspectMenu.add(
				new JCheckBoxMenuItem(new AbstractAction("4:3"){
		
					private static final long serialVersionUID = 8758164968569133307L;

					public void actionPerformed(ActionEvent ae) 
					{
						// The property must be written before setAspectRatio, because
						// findDynamicAspectRatio reads it back to choose the mode.
						parent.setProperty("DynamicAspectRatio", "4:3");
						setAspectRatio();
						popupMenu.setVisible(false);
					}
				})
			)).setSelected("4:3".equals(aspectRatio));
			
			((JCheckBoxMenuItem)aspectMenu.add(
				new JCheckBoxMenuItem(new AbstractAction("16:9"){
		
					private static final long serialVersionUID = -5935213176712252726L;

					public void actionPerformed(ActionEvent ae) 
					{
						parent.setProperty("DynamicAspectRatio", "16:9");
						setAspectRatio();
						popupMenu.setVisible(false);
					}
				})
			)).setSelected("16:9".equals(aspectRatio));

			((JCheckBoxMenuItem)aspectMenu.add(
				new JCheckBoxMenuItem(new AbstractAction("Automatic"){
		
					private static final long serialVersionUID = 7905457923367472234L;

					public void actionPerformed(ActionEvent ae) 
					{
						parent.setProperty("DynamicAspectRatio", "Auto");
						setAspectRatio();
						popupMenu.setVisible(false);
					}
				})
			)).setSelected("Auto".equals(aspectRatio) || aspectRatio == null);
			
			popupMenu.add(aspectMenu);
		}
	}
	
	
	//-------------------------------------------------------------
	// implements interface ViewerUI
	//-------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StreamingViewerUI#initialize(com.briberia.streaming.mediaplayer.core.ViewerModel, javax.media.renderer.VideoRenderer)
	 */
	public void initialize(ViewerModel viewerModel, VideoRenderer videoRenderer)
	{
		super.initialize(viewerModel, videoRenderer);
		
		updateControlReferences();
		
		// process specific video parameters	
		processParameters();
	}

	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StreamingViewerUI#replaceVisualComponent(java.awt.Component)
	 */
	protected void replaceVisualComponent(Component newVisualComponent) 
	{
		// Capture-control properties are reapplied to the VideoControl each time a new visual
		// component arrives, before the superclass swaps it in.
		processVideoControlParams();
		// A capture device exists once its stream has started: a video:// VBI source opens on it now.
		String vbiUrl = parent.getProperty("VBISourceURL");
		if (vbiUrl != null && vbiUrl.startsWith("video://") && getCaptureDevice() != null)
			processParameters();
		
		super.replaceVisualComponent(newVisualComponent);
	}	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StreamingViewerUI#dispose()
	 */
	public void dispose(){		
		// The overlay is taken out of m_Panel before it is closed, so the panel no longer holds a
		// closed component.
		if (aVBIDisplayUI != null) {
			m_Panel.remove(aVBIDisplayUI);
			aVBIDisplayUI.close();
			aVBIDisplayUI.closeVBI();
		}
		
		if (tcDisplayUI != null)
			tcDisplayUI.dispose();
		
		super.dispose();
	}
	
	public VBIDisplayUI getVBIDisplayUI(){
		return aVBIDisplayUI;
	}
	
	public void openVBI(String uriStr, int parserMode) {
		aVBIDisplayUI.openVBI(uriStr, parserMode, getCaptureDevice());
		// Index 0 puts the VBI overlay first among m_Panel's children, and Swing paints the lowest
		// index on top.
		m_Panel.add(aVBIDisplayUI, 0);
		m_Panel.validate();

	}
	
	public void closeVBI() {
		aVBIDisplayUI.closeVBI();	
		m_Panel.remove(aVBIDisplayUI);
	}
	
	public void setDisplayTimecode(boolean b){
		if(displayTimecode != b)
			displayTimecode = b;
		
		// Adding or removing runs on every call even when the flag is unchanged; adding is skipped
		// when the overlay is already in m_Panel.
		if(displayTimecode)
			addDisplayTimecodeViewerUI();
		else
			removeDisplayTimecodeViewerUI();
	}

	public boolean isDisplayTimecode(){
		return displayTimecode;
	}

	//--------------------------------------------------------
	// custom methods
	//--------------------------------------------------------
	

	public Control getVideoControl(){
		Object[] controls = parent.getControls();
		if(controls == null)
			return null;

		// Returns the first match: with a capture device, the first VideoControl; otherwise, the
		// buffer control wrapped by the first RtpBufferControl.
		for(int i = 0; i < controls.length; i++){
			Object control = controls[i];
			if (getCaptureDevice() != null) {
				if(control instanceof VideoControl)
					return (Control)control;
			} else if (control instanceof RtpMediaStreamReader.RtpBufferControl) {
				RtpMediaStreamReader.RtpBufferControl bc = (RtpMediaStreamReader.RtpBufferControl)control;
				return bc.bufferControl;
			}
		}
		return null;
	}
	
	private MTCaptureDevice getCaptureDevice()
	{
		// Any exception while reading the stream reader, such as a ClassCastException from a
		// non-baseband reader, gives null.
		if (parent instanceof StreamingVideoViewerModel) {
			StreamingVideoViewerModel vm = (StreamingVideoViewerModel) parent;
			try {
				BasebandVideoStreamReader sr = (BasebandVideoStreamReader) vm.getAbstractMediaStreamReader();
				return sr.getCaptureDevice();
			} catch (Exception e) {
				// not a baseband input
			}
		}
		return null;
	}

	protected Component createControlUI() {
		// form the UI component here:
		// the video control component can be turned off by parameter
		String val = parent.getProperty("HasVideoControl");
		// Only a value that ParamUtils.parseBoolean reads as false removes the control UI; a
		// missing value keeps the superclass's.
		if(val != null && !ParamUtils.parseBoolean(val)){
			return null;
		}
		
		return super.createControlUI();
	}
	
	private void processVideoControlParams(){
		String val = null;
		VideoControl videoControl = null;
		
		Control control = getVideoControl();
		// Only a VideoControl is configured; the RTP buffer control returned for non-capture
		// streams makes this return at once, so those streams get none of these settings.
		if(control != null && control instanceof VideoControl){
			videoControl = (VideoControl)control;
		} else
			return;

		if(videoControl != null){
			// Cropping stays off unless IsCropping says otherwise, and crop() is only called when
			// that property exists.
			boolean isCropping = false;
			// keep aspect ratio
			val = parent.getProperty("KeepAspectRatio");
			if(val != null)
				videoControl.setKeepAspectRatio(ParamUtils.parseBoolean(val));
			// crop
			val = parent.getProperty("IsCropping");
			if(val != null)
				isCropping = ParamUtils.parseBoolean(val);
			// crop width
			val = parent.getProperty("CropWidth");
			if(val != null){
				// Each property is parsed and applied in its own try, so a bad number or a
				// rejected value skips only that setting and the rest still apply.
				try{
					videoControl.setCropWidth(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// crop height
			val = parent.getProperty("CropHeight");
			if(val != null){
				try{
					videoControl.setCropHeight(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// crop x: after the crop size, which the control checks the origin against
			val = parent.getProperty("CropX");
			if(val != null){
				try{
					videoControl.setCropX(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// crop y
			val = parent.getProperty("CropY");
			if(val != null){
				try{
					videoControl.setCropY(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// frame rate
			val = parent.getProperty("FrameRate");
			if(val != null){
				try{
					videoControl.setFrameRate(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// black level control
			val = parent.getProperty("BlackLevel");
			if(val != null){
				try{
					videoControl.setBlackLevel(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// brightness control
			val = parent.getProperty("Brightness");
			if(val != null){
				try{
					videoControl.setBrightness(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// contrast control
			val = parent.getProperty("Contrast");
			if(val != null){
				try{
					videoControl.setContrast(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// phase control
			val = parent.getProperty("Phase");
			if(val != null){
				try{
					videoControl.setPhase(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// horizontal size control
			val = parent.getProperty("HorizontalSize");
			if(val != null){
				try{
					videoControl.setHorScale(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// horizontal position control
			val = parent.getProperty("HorizontalPosition");
			if(val != null){
				try{
					videoControl.setHorOffset(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			// vertical position control
			val = parent.getProperty("VerticalPosition");
			if(val != null){
				try{
					videoControl.setVerOffset(Integer.parseInt(val));
				}catch(Exception ex){}
			}
			
			// Runs after the crop rectangle above is set, and only when IsCropping is given.
			if(parent.getProperty("IsCropping") != null)
				videoControl.crop(isCropping);
		}
	}

	// =========== method(s) to commit custom parameters ============
	private void processParameters()
	{
		// Without a baseband capture device, null is passed as the device.
		aVBIDisplayUI.processParameters(parent, this, getCaptureDevice());
	}

	private void updateControlReferences()
	{		
	}
	
	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StreamingViewerUI#findDynamicAspectRatio()
	 */
	protected int findDynamicAspectRatio(){
		String tmp;
		// DynamicAspectRatio takes precedence over BasicAspectRatio, and with neither the mode is
		// 2 (auto); an unrecognized string gives -1.
		int		dynaAR = 2; // auto

		if((tmp = parent.getProperty("DynamicAspectRatio")) != null)
			dynaAR = getARValue(tmp);
		else
		if((tmp = parent.getProperty("BasicAspectRatio")) != null)
		{
			dynaAR = getARValue(tmp);
		}
		return dynaAR;
	}

	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StreamingViewerUI#setAspectRatio()
	 */
	protected void setAspectRatio()
	{
		if(origPrefSize == null) // Note: cannot (pref_size != super.pref_size)
			origPrefSize = this.getPreferredSize();

		// Nothing is laid out before the first component has been added.
		if(inputFormatDim != null && origPrefSize != null)
		{
			String tmp;	// temporal value
			
			Dimension inputDim = new Dimension(inputFormatDim);
			if (parent instanceof StreamingVideoViewerModel) {
				double scaling = ((StreamingVideoViewerModel) parent).getScalingRatio();
				if (scaling != 0) {
					// Scales a copy of the width, so every call starts from the input size; for
					// example 720 with a scaling of 1.5 becomes 1080. A scaling of 0 leaves it.
					inputDim.width = (int) Math.ceil(inputFormatDim.width * scaling);
					if (log.isDebugEnabled())
						log.debug("setAspectRatio - Scaled inputFormatDim: " + inputDim);
				}
			}

			int 	dynaAR = findDynamicAspectRatio();	// dynamic (UI) aspect ratio mode
			int 	staticAR = 0;				// static aspect ratio mode
			boolean	dynaFit = false;			// dynamic transform to fit current render object
			boolean	isIn43;						// current render object is 4:3 or not?
			double  ratio;
			int		result = 0; // simply fit to panel in whole by default

			Dimension new_origPrefSize;
			
			// get curr. render's AR
			isIn43 = is43Ratio(inputDim);
			
			// get static AR
			if((tmp = parent.getProperty("BasicAspectRatio")) != null)
			{
				// A BasicAspectRatio of Auto or an unknown value gives 2 or -1; both then fall to
				// the 4:3 box below and to the auto or fit branches of the mode table.
				staticAR = getARValue(tmp);
			}else
			{
				// Constructor is not ideal place, so check here:
				staticAR = (is43Ratio(origPrefSize)) ? 0 : 1;
			}
			
			if((tmp = parent.getProperty("KeepOriginalAspectRatio")) != null)
			{
				// KeepOriginalAspectRatio set to false turns on dynaFit, which makes auto mode
				// always fit the whole panel.
				dynaFit = !ParamUtils.parseBoolean(tmp);
			}
			
			ratio = ((staticAR == 1) ? RATIO_169 : RATIO_43);
			
			// The box keeps the largest size of the chosen shape inside origPrefSize. Example:
			// 640x480 with 16:9 gives 640/1.778 = 360 ≤ 480, so 640x360; with 4:3 it stays
			// 640x480.
			double newHeight = ((double)origPrefSize.width)/ratio;
			
			if(newHeight <= (double)origPrefSize.height) // then preserve width of pref_size
			{
				new_origPrefSize = new Dimension(origPrefSize.width, (int)newHeight);
			}else // preserve pref_size's height
			{
				new_origPrefSize = new Dimension((int)((double)(origPrefSize.height)*ratio), origPrefSize.height);
			}
			
			setPreferredSize(new_origPrefSize);
			
			// AR modes: 0 = 4:3, 1 = 16:9, 2 = auto
			// results: 0 = fit panel, 1 = crop left/right, 2 = crop top/bottom
			if(dynaAR == 0)
			{
				// Forced 4:3 inside a 16:9 box crops the sides, and forced 16:9 inside a non-16:9
				// box crops top and bottom. An unknown mode (-1) keeps result 0.
				result = (staticAR == 0) ? 0 : 1;      
			}else 
			if(dynaAR == 1)
			{
				result = (staticAR != 1) ? 2 : 0;
			}else 
			if(dynaAR == 2)
			{
				// Auto mode compares the input's shape, taken after scaling, with the box shape,
				// and a matching shape or dynaFit just fits.
				if((isIn43 && staticAR == 0) || (!isIn43  && staticAR == 1) || dynaFit)
				{// simply fit to panel in whole
					result = 0;
				}else
				if(isIn43 && staticAR == 1)
				{// will crop part by left and right bounds
					result = 1;
				}else
				if(!isIn43  && staticAR == 0)
				{// will crop part by top and bottom bounds
					result = 2;
				}
			}
			
			Point topLeftNewComp = new Point(0, 0);
			Dimension dimNewComp = new Dimension(new_origPrefSize.width, new_origPrefSize.height);

			switch(result)
			{
				case 1: // will crop part by left and right bounds
					// Keeps the middle three quarters of the width. Example: 640x360 becomes x =
					// 80 and width 640 - 160 = 480, a 480x360 (4:3) region.
					topLeftNewComp.x += (int)(dimNewComp.width*0.125);
					dimNewComp.width -= (int)(dimNewComp.width*0.25);
					break;
				case 2: // will crop part by top and bottom bounds
					// Keeps the middle three quarters of the height. Example: 640x480 becomes y =
					// 60 and height 480 - 120 = 360, a 640x360 (16:9) region.
					topLeftNewComp.y += (int)(dimNewComp.height*0.125);
					dimNewComp.height -= (int)(dimNewComp.height*0.25);
					break;
				case 0: // simply fit to panel in whole
				default:
					break;
			}
			
			// set bounds
			m_Panel.setBounds(topLeftNewComp.x, topLeftNewComp.y, dimNewComp.width, dimNewComp.height);
		}
	}
		
   /**
    * @param newComp
    * 
    * @see com.briberia.streaming.mediaplayer.plaf.awt.viewerui.StreamingViewerUI#doAddNewComponent()
    */
	protected void doAddNewComponent(Component newComp)
	{
		// Both the inner panel and this container are cleared, so the console and panel are added
		// again each time; a null component leaves both empty.
		m_Panel.removeAll();
		
		removeAll();

		if(newComp != null)
		{
			m_Panel.setLayout(new OverlayLayout(m_Panel));
			Dimension d = newComp.getPreferredSize();
			// A copy of the size is stored, so setAspectRatio works from it and scales only its
			// own copy.
			inputFormatDim = new Dimension(d);
			
			// The console is added with the palette layer constant and the video panel with the
			// default layer constant, keeping the console above the video.
			add(viewerConsole, JLayeredPane.PALETTE_LAYER);
			add(m_Panel, JLayeredPane.DEFAULT_LAYER);
			m_Panel.add(newComp);
			newComp.addMouseListener(new StreamingViewerMouseAdapter());
			
			String tmp = parent.getProperty("AspectRatioBackColor");
			if(tmp != null)
				m_Panel.setBackground(ParamUtils.parseColorCode(tmp));
			else
				m_Panel.setBackground(Color.BLACK);
			
			// Must run after inputFormatDim is set above, or setAspectRatio would skip the layout.
			setAspectRatio();
			
			processTimecode();
			
			// Added after processTimecode, so the VBI overlay takes index 0 and sits in front of
			// the timecode overlay.
			if (aVBIDisplayUI != null)
				m_Panel.add(aVBIDisplayUI, 0);
		}
	}
	
	// =========== Utils. for DYNAMIC_ASPECT_RATIO determination =================
    private int getARValue(String val)
    {
            // 4:3 and 16:9 must match exactly; AUTO matches in any case; anything else gives -1.
            if(val.equals("4:3"))
            {
                    return  0;
            }
            if(val.equals("16:9"))
            {
                    return  1;
            }
            if(val.equalsIgnoreCase("AUTO"))
            {
                    return  2;
            }
            return  -1;
    }
    
    private static boolean is43Ratio(Dimension dim)
    {
    	//  width / height
    	double w = dim.width;
    	double h = dim.height;
    	
    	// dif between ratio of dim. and 16/9
    	double diff = Math.abs(w / h - RATIO_169);
    	
    	// Anything not within 0.15 of 1.778 counts as 4:3. Example: 720x576 gives 1.25 (true),
    	// 1920x1080 gives 1.778 (false), 16:10 gives 1.6 (diff 0.178, true). A zero height gives
    	// an infinite or NaN quotient, which also counts as 4:3.
    	return diff <= 0.15 ? false : true;
    }
    
    private Controls findControls(String typeClass)
    {
            try
            {
                    // Loads the class by name and returns the first media Controls object that is
                    // an instance of it; any failure, such as an unknown class name, gives null.
                    Controls[] cntrols = parent.getMediaControls();
                    Class cls = Class.forName(typeClass);
                    for(int i = 0; i < cntrols.length; i++)
                    {
                            if(cls.isInstance(cntrols[i]))
                            {
                                    return cntrols[i];
                            }
                    }
                    return  null;
            }catch (Exception ex)
            {}
            return  null;
    }
	
    private void addDisplayTimecodeViewerUI(){
		// The overlay exists once a stream brought a JPEGTimecodeEffect; it goes under the VBI one.
		if (tcDisplayUI != null && tcDisplayUI.getParent() != m_Panel) {
			// Index 1 keeps the timecode overlay just behind a VBI overlay already in m_Panel;
			// otherwise it goes to the front.
			m_Panel.add(tcDisplayUI, aVBIDisplayUI.getParent() == m_Panel ? 1 : 0);
			m_Panel.validate();
			m_Panel.repaint();
		}
	}
    
    private void removeDisplayTimecodeViewerUI(){
		if (tcDisplayUI != null) {
			m_Panel.remove(tcDisplayUI);
			m_Panel.repaint();
		}
	}
    
    private void processTimecode() {
		// When the stream has a timecode effect, the old overlay is disposed and a new one is
		// built and placed at the front of m_Panel, whatever isDisplayTimecode returns.
		JPEGTimecodeEffect tcEffect = (JPEGTimecodeEffect)findControls("com.briberia.streaming.tools.media.effect.video.JPEGTimecodeEffect");
		if(tcEffect != null){
			if (tcDisplayUI != null)
				tcDisplayUI.dispose();
			tcDisplayUI = new TimecodeDisplayUI( tcEffect);
			
			m_Panel.add(tcDisplayUI, 0);

			m_Panel.validate();
			m_Panel.invalidate();
		}
	}
}
