package com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi;

import com.briberia.common.util.Timer;
import com.briberia.icontrol.streaming.encoder.VBIService;
import com.briberia.icontrol.tools.vbiprocessor.VBIEventListener;
import com.briberia.icontrol.tools.vbiprocessor.VBIProcessor;
import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.control.VBIPushDataSourceRAI;
import com.briberia.streaming.mediaplayer.core.control.VBIPushDataSourceRAUL;
import com.briberia.streaming.mediaplayer.core.viewermodel.VideoParam;
import com.briberia.streaming.mediaplayer.plaf.awt.util.ParamUtils;
import com.briberia.streaming.mediaplayer.plaf.icgw.control.VBIPushDataSourceRAA;
import com.briberia.streaming.mediaplayer.plaf.rtp.VBIPushDataSourceRTPRAA;
import com.briberia.streaming.tools.MTRawDataConsumer;
import com.briberia.streaming.tools.media.capture.MTCaptureDevice;
import com.briberia.streaming.tools.media.renderer.Line21Renderer;
import com.briberia.streaming.tools.rtsp.RTSPUriValidate;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Component that receives VBI data and displays the close captions, XDS data and VChip ratings it contains.
 */

public class VBIDisplayUI extends JComponent implements VideoParam, Line21Renderer.Component {
	private static final long serialVersionUID = 300;

	private final static Logger log = Logger.getLogger(VBIDisplayUI.class);
	/**
	 * Timer.g_Timer schedules a Method on a target object, so checkWatchDog is looked up once by
	 * name here; renaming it breaks the watchdog.
	 */
	private static Method g_CheckWatchDogMethod;
	static
	{
		try {
			Class aClass = VBIDisplayUI.class;
			g_CheckWatchDogMethod = aClass.getDeclaredMethod("checkWatchDog", new Class[]{});
		} 
		catch (Exception e) 
		{
			log.error("<clinit> - Could not get methods.", e);
		}
	}
	private VBIPushDataSourceRAI aVBIPushDataSourceRAI;
	private final VBIDataSourceUpdateListener aVBIDataSourceUpdateListener = new VBIDataSourceUpdateListener();
	protected VBIProcessor aVBIProcessor;
	protected int vbiMinFontSize = 7;
	protected boolean ccSyncRefresh = false;
	private CCPainter aCCPainter;
	private VChipPainter aVChipPainter;
	private XDSPainter aXDSPainter;
	private Font currFont;
	private boolean ccDisplayEnabled = true; 	    // CC enabling flag
	private boolean vchipDisplayEnabled = true;     // VChip display enabling flag
	private boolean xdsDisplayEnabled = false;      // XDS display enabling flag
	private boolean validVBI = false;			    // validVBI flag
	private static final short WD_NOT_SET = 0;      // watchdog status is watchdog not set
	private static final short WD_SET = 1; 		    // watchdog status is watchdog set
	private static final short WD_RESET = 2;        // watchdog status is watchdog reset
	private static final long WD_TIMEOUT = 1000;    // watchdog check time interval in ms
	/**
	 * Watchdog cycle: vbiData sets WD_SET and each timer tick turns WD_SET back into WD_NOT_SET. A
	 * tick that finds WD_NOT_SET means a whole WD_TIMEOUT passed with no valid data. It then moves
	 * to WD_RESET, so the reset and repaint happen once per outage, not on every tick.
	 */
	private short vbiWatchDog = WD_NOT_SET;     	// Set the VBI watchdog flag to WD_NOT_SET. Watchdog status
	
	/**
	 * Initialise the component
	 * @param vbiParserMode the parser mode to use.
	 */

	public void init(int vbiParserMode) {
		// The processor must exist before any source is attached, because attaching can call
		// open(), which resets it.
		aVBIProcessor = new VBIProcessor(vbiParserMode);
		aVBIProcessor.addVBIEventListener(new VBIProcessorUpdateListener());
		aCCPainter = new CCPainter(this);
		aXDSPainter = new XDSPainter(this);
		aVChipPainter = new VChipPainter(this);
		// Repeating check, every WD_TIMEOUT ms on the timer's thread.
		Timer.g_Timer.add(g_CheckWatchDogMethod, this, null, WD_TIMEOUT, true);
	}
	
	/**
	 * Get the VBIProcessor that this Component is using 
	 * @return the VBIProcessor this Component is using.
	 */

	public VBIProcessor getVBIProcessor() {
		return aVBIProcessor;
	}

	/**
	 * Deconstructor to clean up on exit.
	 */

	public void dispose() {
        // The timer is removed first so checkWatchDog cannot run against the processor disposed
        // below.
        Timer.g_Timer.remove(g_CheckWatchDogMethod, this);
		closeVBI();
		setVBIPushDataSource(null);
		aVBIProcessor.dispose();
		aCCPainter.dispose();
		aXDSPainter.dispose();
		aVChipPainter.dispose();
	}
	
	/**
	 * Set the VBIPushDataSourceRAI to use with this VBIDisplayUI.
	 * @param s the VBIPushDataSourceRAI to use
	 */
	public void setVBIPushDataSource(VBIPushDataSourceRAI s) {
		// The listener is detached from the old source before replacing it, so the old source
		// stops delivering data here. Passing null only detaches.
		if (aVBIPushDataSourceRAI != null) {
			aVBIPushDataSourceRAI.removeUpdateListener(aVBIDataSourceUpdateListener);
			aVBIPushDataSourceRAI = null;
		}
		
		if (s != null) {
			aVBIPushDataSourceRAI = s;
			aVBIPushDataSourceRAI.addUpdateListener(aVBIDataSourceUpdateListener);
		}
	}

	/** 
	 * Disable the display of CC, VChip and XDS data
	 */

	public void setDisplayOff() {
		vchipDisplayEnabled = false;
		ccDisplayEnabled = false;
		xdsDisplayEnabled = false;
	}

	/**
	 * Enabled/Disable drawing of the CloseCaption
	 * @param b should drawing be enabled or disabled.
	 */

	public void setDisplayCloseCaption(boolean b) {
		ccDisplayEnabled = b;
	}
	
	/**
	 * Enabled/Disable drawing of the XDS data
	 * @param b should drawing be enabled or disabled.
	 */

	public void setDisplayXDS(boolean b) {
		xdsDisplayEnabled = b;
	}
	
	/**
	 * Enabled/Disable drawing of the VChip data
	 * @param b should drawing be enabled or disabled.
	 */

	public void setDisplayVChip(boolean b) {
		vchipDisplayEnabled = b;
	}

	/**
	 * Set the minimum font size allowed when displaying the VBI data.
	 * @param size the minimum font size to be set
	 * @throws IllegalArgumentException if size is ≤ 0
	 */

	public void setVBIMinFontSize(int size) {
		if (size <= 0) {
			throw new IllegalArgumentException("Invalid font size");
		}

		this.vbiMinFontSize = size;
	}

	/**
	 * Get the minimum font size setting
	 * @return the minimum font size setting
	 */

	public int getVBIMinFontSize() {
		return this.vbiMinFontSize;
	}

	/**
	 * Enable/disable Synchronous CC refresh
	 * @param b boolean on/off flag
	 */

	public void setCCSyncRefresh(boolean b) {
		ccSyncRefresh = b;
	}

	/**
	 * Current settings of the Synchronous CC refresh
	 * @return the current setting of CC synchronous refresh
	 */

	public boolean getCCSyncRefresh() {
		return this.ccSyncRefresh;
	}

	/**
	 * Set the Font to current
	 * @param font the font to be set.
	 */

	protected void setCurrentFont(Font font)	{	
		currFont = font;
	}

	/**
	 * Get the currently set Font
	 * @return the currently set Font
	 */

	protected Font getCurrentFont() {
		return currFont;
	}

	/**
     * Overrides JComponent paintComponent to do our own painting
	 * @param g the Graphics object to write to.
     */
    public void paintComponent(Graphics g) {
		// Nothing is drawn while the feed is invalid. Painters run in order XDS, CC, VChip, so
		// later ones draw over earlier ones.
		if (validVBI) {
			if (xdsDisplayEnabled) {
				aXDSPainter.paint(g);
			}
			if (ccDisplayEnabled) {
				aCCPainter.paint(g);
			}
			if (vchipDisplayEnabled) {
				aVChipPainter.paint(g);
			}
		}
	}
	
	/**
	 * Checks whether the VBIProcessor has a valid VBI data.
	 */
	
	public void checkWatchDog() {
		// Runs on the timer thread; the lock keeps the watchdog state consistent with vbiData.
		synchronized(this) {
			if (vbiWatchDog == WD_SET) {
				// Code is called from another thread and so synchronized
				vbiWatchDog = WD_NOT_SET; // clear the watchdog
			} else if (vbiWatchDog == WD_NOT_SET) {
				// There was no new data received yet
				vbiWatchDog = WD_RESET;
				validVBI=false;
				// Reset the painter object.
				aVBIProcessor.reset();
				repaint();
			}
		}
	}

    /**
     * Close the component
     */

	public void close() {
		log.debug("close");
		if (aVBIProcessor != null) {
			aVBIProcessor.reset();
			repaint();
		}
	}

    /**
     * Open the component
     */

	public void open() {
		log.debug("open");
		aVBIProcessor.reset();;
		repaint();
	}

    /**
     * Reset the component
     */

	public void reset() {
		log.debug("reset");
		aVBIProcessor.reset();
		repaint();
	}

    /**
     * Receive, process and draw the VBI data that it is given.
     * @param data the VBI data to handle
     */

	public void vbiData(byte data[]) {
        // Data made only of 0x7f and 0xff bytes is treated as an invalid feed.

		validVBI = false;

		// The feed is invalid when every byte is 0x7f or 0xff, or the array is empty. For example,
		// {0x7f, 0xff} is invalid and {0x7f, 0x20} is valid.
		for (int i = 0; i < data.length; i++) {
			if ((data[i] != 0x7f) && (data[i] != (byte) 0xff)) {
				validVBI = true;
                break;
			}
		}
		// Processing and the WD_SET transition happen under the same lock as checkWatchDog, so a
		// tick cannot interleave with them.
		synchronized (this) {
			if (validVBI) {
				aVBIProcessor.process(data);
				// Setting WD_SET also ends a WD_RESET outage.
				if (vbiWatchDog != WD_SET) {
					vbiWatchDog = WD_SET;
				}
			} else {
                // Reset the painter object if data is invalid
				reset();
			}
		}
	}

	/**
	 * Open the VBI data input from the URI as specified by uriStr. If the scheme is iControl then a VBIPushDataSourceRAA is
	 * created and initialised with the host and path of that URI. If the scheme is rtsp then a VBIPushDataSourceRTPRAA is
	 * created.<br>
	 * If the URI starts with video:// and a capture device is given then the input is using the
	 * baseband vbi service of that device.
	 * @param uriStr the URI of the VBI source.
	 * @param parserMode which mode should the VBIProcessor be in.
	 * @param captureDevice the capture device that holds the raw data.
	 * @throws IllegalArgumentException if the URI cannot be parsed or has nothing after its iControl:// or video:// prefix
	 */

	public void openVBI(String uriStr, int parserMode, MTCaptureDevice captureDevice) {

		// it is either an I-Control, baseband or RTP/RTSP Video Source

		// close previous VBIPushDataSource
		closeVBI();

		URI uri = null;

		// An unparseable URI is rejected with no source open, because the previous one was already
		// closed.
		try {
			uri = new URI(uriStr);
		} catch (Exception e) {
			throw new IllegalArgumentException("Input VBI URL invalid " + uriStr);
		}
		
	       String scheme = uri.getScheme();

		final String ICONTROL_PROTOCOL = "iControl://";
		final String videoUri = "video://";
		if (uriStr.startsWith(ICONTROL_PROTOCOL)) {
            if (uriStr.length() <= ICONTROL_PROTOCOL.length()) { 
    			throw new IllegalArgumentException("Input VBI URL invalid " + uriStr);
    		}
		} else if (uriStr.startsWith(videoUri) && captureDevice != null) {
			int len = videoUri.length();
            if (uriStr.length() <= len) { 
                throw new IllegalArgumentException("Input VBI URL invalid " + uriStr);
            }
			// The scheme "video" matches neither branch below, so this baseband source is the one
			// registered and kept.
			aVBIPushDataSourceRAI = new BasebandVBIPushDataSource(captureDevice);
		} else { // support RTP/RTSP
            try {
    			// A URI with no target returns here without opening any source.
    			RTSPUriValidate.checkRTSPUri(uriStr);
            } catch (RTSPUriValidate.NoTargetException e) { 
                log.debug("openVBI", e);
                return;
            }
		}

		if (aVBIProcessor != null) {
			Timer.g_Timer.remove(g_CheckWatchDogMethod, this);
			aVBIProcessor.dispose();
		}
		// Zero or negative modes fall back to 1. processParameters passes 0 when VBIParserMode is
		// missing or unparseable.
		if (parserMode > 0) {
			init(parserMode);
		} else {
			init(1);
		}

		try {
			if (scheme.equalsIgnoreCase("iControl")) {
				log.debug("openVBI - Create a VBIPushDataSourceRAA");
				aVBIPushDataSourceRAI = new VBIPushDataSourceRAA();
			} else if (scheme.equalsIgnoreCase("rtsp")) {
				log.debug("openVBI - Create a VBIPushDataSourceRTPRAA");
				aVBIPushDataSourceRAI = new VBIPushDataSourceRTPRAA(this);
			}
			// Registering must follow init: a baseband source calls deviceOpened at once, which
			// resets aVBIProcessor.
			setVBIPushDataSource(aVBIPushDataSourceRAI);
			// A baseband source ignores host and path. The gateway's device id is the path without
			// its leading "/", as the scope viewers send it; RTSP keeps the "/" and the port.
			String host = uri.getHost();
			String path = uri.getPath();
			if (scheme.equalsIgnoreCase("rtsp")) {
				host = uri.getAuthority();
			} else if (scheme.equalsIgnoreCase("iControl")) {
				path = path.replaceFirst("^/", "");
			}
			aVBIPushDataSourceRAI.initialize(host, path);
		}
		catch(IOException ioe) {
			log.error("openVBI - Error initializing VBIPushDataSourceRAA", ioe);
		}
	}

	/**
	 * Close the VBI data input that has been opened with openVBI().
	 */

	public void closeVBI() {
		if (aVBIPushDataSourceRAI != null) {
			// For a baseband source, dispose also calls deviceClosed, but only while a listener is
			// still attached.
			aVBIPushDataSourceRAI.dispose();
			aVBIPushDataSourceRAI = null;
		}
	}

	/**
	 * Process the parameters that it is given.
	 * @param parent the parent ViewerModel that this VBIDisplayUI is associated with.
	 * @param ui the component that it should be displaying itself in.
	 * @param captureDevice the capture device to use.
	 */

	public void processParameters(ViewerModel parent, JComponent ui, MTCaptureDevice captureDevice) {
		String tmp, uri;
		int parserMode = 0;
		// Every other VBI parameter is read only when VBISourceURL is present.
		if ((tmp = parent.getProperty("VBISourceURL")) != null) {
			uri = tmp;
			if ((tmp = parent.getProperty("VBIParserMode")) != null) {
				try {
					parserMode = Integer.parseInt(tmp);
				} catch (NumberFormatException e) {
					log.warn("processParameters - Unable to parse parameter VBIParserMode", e);
				}
			}
			try {
				openVBI(uri, parserMode, captureDevice);
				// Setup the UI so that it can display the VBI stuff
				ui.add(this, 0);
				ui.validate();
			} catch (IllegalArgumentException e) {
				// On an invalid URL the component is not added, and the font, refresh, VChip and
				// XDS settings below are skipped.
				log.warn("processParameters - Input VBI URL invalid: '" + uri + "'");
				return;
			}
			if ((tmp = parent.getProperty("VBIFontMinSize")) != null) {
				try {
					setVBIMinFontSize(Integer.parseInt(tmp));
				} catch (NumberFormatException e) {
					log.warn("processParameters - Unable to parse parameter VBIFontMinSize", e);
				} catch (IllegalArgumentException iae) {
					log.warn("processParameters - Invalid value for parameter VBIFontMinSize", iae);
				}
			}
			if ((tmp = parent.getProperty("VBISyncRefresh")) != null) {
				setCCSyncRefresh(ParamUtils.parseBoolean(tmp));
			}
			if ((tmp = parent.getProperty("VBIVChipMode")) != null) {
				setDisplayVChip(ParamUtils.parseBoolean(tmp));
			}
			if ((tmp = parent.getProperty("VBIXDSMode")) != null) {
				setDisplayXDS(ParamUtils.parseBoolean(tmp));
			}
		}
	}
    
	/**
	 * Routes source events to this component's open, close and vbiData.
	 */
	class VBIDataSourceUpdateListener implements VBIPushDataSourceRAUL{
		public void deviceClosed() {
			close();
		}
	
		public void deviceOpened() {
			open();
		}
	
		public void notifyVBIData(byte data[]) {
			vbiData(data);
		}
	}

	class VBIProcessorUpdateListener implements VBIEventListener {
		public void ccNotify(Object source) {
			log.debug("VBIProcessorUpdateListener.ccNotify");
			aCCPainter.updateCCSnapshot();
			// With ccSyncRefresh on, CC and VChip changes wait for the next repaint requested
			// elsewhere. XDS changes below always repaint.
			if (ccDisplayEnabled && !ccSyncRefresh) {
				repaint();
			}
		}
	
		public void vchipNotify(Object source, int oldValue, int newValue) {
			log.debug("VBIProcessorUpdateListener.vchipNotify");
			aVChipPainter.setNewRating();
			if (vchipDisplayEnabled && !ccSyncRefresh) {
				repaint();
			}
		}
	
		public void xdsNotify(Object source, int type, Object oldValue, Object newValue) {
			log.debug("VBIProcessorUpdateListener.xdsNotify");
			aXDSPainter.setType(type);
			if (xdsDisplayEnabled) {
				repaint();
			}
		}
	}
	
	/**
	 * Adapts a capture device's VBIService to the push source interface; raw data arrives through
	 * updateData.
	 */
	static class BasebandVBIPushDataSource implements VBIPushDataSourceRAI, MTRawDataConsumer {
		VBIPushDataSourceRAUL m_Listener;
		VBIService m_VBIService = new VBIService();
		
		public BasebandVBIPushDataSource(MTCaptureDevice captureDevise) {
			m_VBIService.init(captureDevise);
			m_VBIService.addConsumer(this);
		}

		public void initialize(String ipAddr, String deviceId) {
		}
	
		public Component getControlComponent() {
			return null;
		}
	
		public void dispose() {
			if (m_Listener != null) {
				m_VBIService.close();
				m_Listener.deviceClosed();
			}
		}
	
		/**
		 * Holds a single listener, and registering one fires deviceOpened at once.
		 */
		public void addUpdateListener(VBIPushDataSourceRAUL l) {
			m_Listener = l;
            if (m_Listener != null) { 
                m_Listener.deviceOpened();
            }
		}
	
		public void removeUpdateListener(VBIPushDataSourceRAUL l) {
			// Clears the listener whatever l is.
			m_Listener = null;
		}

		public void updateData(byte data[], int offset, int len) {
			if (m_Listener != null && len > 0) {
				// The whole array is forwarded and only len > 0 is checked; zero-length updates
				// are dropped.
				m_Listener.notifyVBIData(data); 
			}
		}
	}

}
