/*
 * Configures a digital video scope viewer from the properties of its viewer model. initialize runs
 * the superclass setup, requires a renderer, and looks up the scope controls among the parent
 * model's controls. processParameters then applies settings in this order: display type, remote
 * control URL, scope-info text, background, then waveform or vector options. The display type it
 * settles on decides which control UI createControlUI builds. A static initializer reads the tool
 * tip fragment once, and getSpecialToolTipFragment returns it.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.control.DigitalScopeRAI;
import com.briberia.streaming.mediaplayer.plaf.awt.util.ParamUtils;
import com.briberia.streaming.tools.media.controls.MTDigitalScopeMasterControl;
import com.briberia.streaming.tools.media.controls.MTDigitalScopeVectorScopeControl;
import com.briberia.streaming.tools.media.controls.MTDigitalScopeWaveformControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.media.renderer.VideoRenderer;

import org.apache.log4j.Logger;

/**
 * ViewerUI for the MediaTool Digital Scope.
 * <p>
 * Permissible PARAM names:
 * <ul>
 * <li>DisplayType
 * <li>ControlURL
 * <li>ScopeInfoEnabled
 * <li>ScopeInfoCoord
 * <li>ScopeInfoFontName
 * <li>ScopeInfoFontSize
 * <li>ScopeInfoFontStyle
 * <li>ScopeInfoFontColor
 * <li>TraceColor
 * <li>GraticuleColor
 * <li>Background
 * <li>TraceColor_Y
 * <li>TraceColor_Pb
 * <li>TraceColor_pr
 * <li>TraceIntensity
 * <li>GraticuleIntensity
 * <li>OffsetPbPr350mV
 * <li>Width
 * <li>Height
 * </ul>
 */
public class DigitalScopeViewerUI
	extends StreamingViewerUI
{
	private static final long serialVersionUID = 768161005604909278L;
	private static final Logger log = org.apache.log4j.Logger.getLogger(DigitalScopeViewerUI.class);

	/**
	 * Resource path of the advertisement text for the tool tip.
	 */
	private static final String PATH_TOOL_TIP_AD_TXT =
		"com/briberia/streaming/mediaplayer/plaf/awt/viewerui/resources/DigitalScopeToolTipFragment.txt";
	/**
	 * Set by the static initializer below and returned unchanged by getSpecialToolTipFragment.
	 */
	private static String TOOL_TIP_AD_TXT;
	/**
	 * Loads the tool tip fragment once per class load. At most the first 2048 bytes are kept,
	 * decoded with the platform default charset. A missing resource leaves an empty fragment.
	 */
	static
	{
		try
		{
			java.net.URL url =
				StreamingViewerUI.class.getClassLoader().getResource(
					PATH_TOOL_TIP_AD_TXT);
			if (url == null)
			{
				log
					.error("Resources not available: com/briberia/streaming/mediaplayer/plaf/awt/viewerui/resources/DigitalScopeToolTipFragment.txt");
				TOOL_TIP_AD_TXT = "";
			}
			else
			{
				java.io.InputStream is = url.openStream();
				try
				{
					// A single read may return fewer bytes than asked, so the loop keeps reading
					// until the buffer is full or the stream ends; a 3000-byte resource yields
					// only its first 2048 bytes.
					byte[] buf = new byte[2048];
					int length = 0;
					int n;
					while (length < buf.length
						&& (n = is.read(buf, length, buf.length - length)) != -1)
						length += n;
					TOOL_TIP_AD_TXT = new String(buf, 0, length);
				}
				finally
				{
					// The stream is closed even when a read throws.
					is.close();
				}
			}
		}
		catch (Exception e)
		{
			// Failures opening or reading the resource are only logged, so class loading still
			// completes.
			log.error("[<clinit>] Error loading scope ads");
		}
	}

	/**
	 * 1 means waveform and 2 means vector scope. It is seeded from the master control in
	 * processParameters and read by createControlUI; any other value produces no control UI.
	 */
	private int displayType;

	/**
	 * These hold the controls found by type in updateControlReferences; each is null when the
	 * model lists no control of that type.
	 */
	private MTDigitalScopeMasterControl _ScopeControl;
	private MTDigitalScopeWaveformControl _WaveformControl;
	private MTDigitalScopeVectorScopeControl _VectorControl;
	private DigitalScopeRAI _ScopeRAI;

	/**
	 * Property names looked up on the viewer model by processParameters and its waveform and
	 * vector helpers.
	 */
	protected static final String PARAM_SCOPE_DISPLAY_TYPE = "DisplayType";
	protected static final String PARAM_SCOPE_INFO_ENABLED = "ScopeInfoEnabled";
	protected static final String PARAM_SCOPE_INFO_COORD = "ScopeInfoCoord";
	protected static final String PARAM_SCOPE_INFO_FONT_NAME = "ScopeInfoFontName";
	protected static final String PARAM_SCOPE_INFO_FONT_SIZE = "ScopeInfoFontSize";
	protected static final String PARAM_SCOPE_INFO_FONT_STYLE = "ScopeInfoFontStyle";
	protected static final String PARAM_SCOPE_INFO_FONT_COLOR = "ScopeInfoFontColor";
	protected static final String PARAM_TRACE_COLOR = "TraceColor";
	protected static final String PARAM_GRATICULE_COLOR = "GraticuleColor";
	protected static final String PARAM_SCOPE_BACKGROUND = "Background";
	protected static final String PARAM_TRACE_COLOR_Y = "TraceColor_Y";
	protected static final String PARAM_TRACE_COLOR_Pb = "TraceColor_Pb";
	protected static final String PARAM_TRACE_COLOR_Pr = "TraceColor_pr";
	protected static final String PARAM_TRACE_INTENSITY = "TraceIntensity";
	protected static final String PARAM_GRATICULE_INTENSITY = "GraticuleIntensity";
	protected static final String PARAM_OFFSET_PBPR_350MV = "OffsetPbPr350mV";

	
	/**
	 * {@inheritDoc}
	 */
	public void initialize(ViewerModel viewerModel, VideoRenderer videoRenderer)
	{
		super.initialize(viewerModel, videoRenderer);

		// A null inherited renderer stops initialization with InternalError before any control
		// lookup.
		if (jmfRenderer == null)
			throw new InternalError(
				"Digital Scope should have been initialized with a VideoRenderer");

		// This must run before the check below, because parameters are skipped entirely when no
		// master control was found.
		updateControlReferences();

		// USE VIEWER MODEL TO PASS PARAMS (IF PROVIDED)
		if (viewerModel != null && _ScopeControl != null)
		{
			processParameters(viewerModel);
		}
	}

	/**
	 * The master, waveform and vector references are cleared first, so a control no longer listed
	 * leaves its field null. If several controls share a type, the last one in the array wins.
	 */
	private void updateControlReferences()
	{
		Object[] ctrls = getViewerModelParent().getControls();
		_ScopeControl = null;
		_WaveformControl = null;
		_VectorControl = null;

		if (ctrls != null)
		{
			for (int i = 0; i < ctrls.length; i++)
			{
				// Because the checks form an else-if chain, each control fills at most one field,
				// tested in the order master, waveform, vector, RAI.
				if (ctrls[i] instanceof MTDigitalScopeMasterControl)
					_ScopeControl = (MTDigitalScopeMasterControl) ctrls[i];
				else if (ctrls[i] instanceof MTDigitalScopeWaveformControl)
					_WaveformControl = (MTDigitalScopeWaveformControl) ctrls[i];
				else if (ctrls[i] instanceof MTDigitalScopeVectorScopeControl)
					_VectorControl = (MTDigitalScopeVectorScopeControl) ctrls[i];
				else if (ctrls[i] instanceof DigitalScopeRAI)
					_ScopeRAI = (DigitalScopeRAI) ctrls[i];
			}
		}
	}

	private void processParameters(ViewerModel parent)
	{
		// Seeding from the control keeps createControlUI consistent with the current display when
		// no DisplayType property is given.
		displayType = _ScopeControl.getScopeDisplay();

		// DISPLAY TYPE SETUP
		String tmp;
		if ((tmp = parent.getProperty(PARAM_SCOPE_DISPLAY_TYPE)) != null)
		{
			// Only the exact string "Waveform" selects 1; any other value, such as "Vector" or
			// "waveform", selects 2.
			if (tmp.equals("Waveform"))
			{
				displayType = 1;
				_ScopeControl.setScopeDisplay(displayType);
				// References are re-read after the switch, so the waveform and vector setup at the
				// end sees the controls present for the new display.
				updateControlReferences();

			}
			else
			{
				displayType = 2;
				_ScopeControl.setScopeDisplay(displayType);
				updateControlReferences();
			}

		}

		// CONTROL URL SETUP
		if ((tmp = parent.getProperty("ControlURL")) != null)
		{
			if (_ScopeRAI != null)
			{
				java.net.URI uri = null;

				// An unparsable URL is ignored silently and leaves uri null, so no initialization
				// happens.
				try
				{
					uri = new java.net.URI(tmp);
				}
				catch (Exception e)
				{
				}

				if (uri != null && uri.getScheme() != null
					&& uri.getScheme().equalsIgnoreCase("iControl"))
				{
					String path = uri.getPath();
					if (path.length() > 0 && path.charAt(0) == '/')
						path = path.substring(1);
					String _host = uri.getHost();
					String _path = path;
					try
					{
						_ScopeRAI.initialize(_host,_path);
					}
					catch(java.io.IOException ioe)
					{
						// An IOException is logged and parameter processing continues.
						log.error(
							"[processParameters] Error initializing DigitalScopeRAA",
							ioe);
					}
				}
			}
		}

		// SCOPE INFO SETUP
		if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_ENABLED)) != null)
		{
			_ScopeControl.setEnableScopeInfo(ParamUtils.parseBoolean(tmp));
		}

		
		// The value is expected as "x,y", so "10,20" sets (10,20). A value without a comma, or
		// with a part that isn't a plain integer (such as " 20" with a space), is not applied.
		if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_COORD)) != null)
		{
			int x = 0;
			int y = 0;
			int idx = tmp.indexOf(',');
			if (idx != -1)
			{
				try
				{
					x = Integer.parseInt(tmp.substring(0, idx));
					y = Integer.parseInt(tmp.substring(idx + 1));
					_ScopeControl.setScopeInfoCoord(x,y);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}

		
		// The font is applied only when a name is given. Size defaults to 9 and style to bold; an
		// unparsable size keeps 9, and any style other than NORMAL or ITALIC keeps bold.
		if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_FONT_NAME)) != null)
		{
			int fontSize = 9;
			int fontStyle = Font.BOLD;
			String fontName = tmp;

			if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_FONT_SIZE)) != null)
			{
				try
				{
					fontSize = Integer.parseInt(tmp);
				}
				catch (NumberFormatException e)
				{
				}
			}

			if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_FONT_STYLE)) != null)
			{
				if (tmp.equalsIgnoreCase("NORMAL"))
				{
					fontStyle = Font.PLAIN;
				}
				else if (tmp.equalsIgnoreCase("ITALIC"))
				{
					fontStyle = Font.ITALIC;
				}
			}

			// A failure building or applying the font is ignored, and the previous font stays.
			try
			{
				Font fnt = new Font(fontName, fontStyle, fontSize);
				_ScopeControl.setScopeInfoFont(fnt);
			}
			catch (Exception e)
			{
			}
		}
		
		if ((tmp = parent.getProperty(PARAM_SCOPE_INFO_FONT_COLOR)) != null)
		{
			_ScopeControl.setScopeInfoColor(ParamUtils.parseColorCode(tmp));
		}
			

		// GENERAL SETUP
		if ((tmp = parent.getProperty(PARAM_SCOPE_BACKGROUND)) != null)
		{
			_ScopeControl.setScopeBackground(ParamUtils.parseColorCode(tmp));

		}

		// WAVEFORM SETUP
		if (_WaveformControl != null)
		{
			// This relies on references refreshed after any display switch above.
			processWaveformParameters(parent);
		}

		// VECTOR SETUP
		if (_VectorControl != null)
		{
			processVectorParameters(parent);
		}
	}

	/**
	 * Processes additional parameters specific to the Waveform
	 */
	private void processWaveformParameters(ViewerModel parent)
	{
		String tmp;

		// TRACE COLORS
		Color[] colors = _WaveformControl.getTraceColors();
		// Current colors are reused so channels without a property keep their value. If the
		// control returns no colors or not exactly three, a fresh array is used and unset entries
		// are passed as null.
		if (colors == null || colors.length != 3)
			colors = new Color[3];

		// Index 0 is Y, 1 is Pb and 2 is Pr.
		if ((tmp = parent.getProperty(PARAM_TRACE_COLOR_Y)) != null)
		{
			colors[0] = ParamUtils.parseColorCode(tmp);
		}
		if ((tmp = parent.getProperty(PARAM_TRACE_COLOR_Pb)) != null)
		{
			colors[1] = ParamUtils.parseColorCode(tmp);
		}
		if ((tmp = parent.getProperty(PARAM_TRACE_COLOR_Pr)) != null)
		{
			colors[2] = ParamUtils.parseColorCode(tmp);
		}
		_WaveformControl.setTraceColors(colors);

		// TRACE INTENSITY
		if ((tmp = parent.getProperty(PARAM_TRACE_INTENSITY)) != null)
		{
			// A percentage maps to 0..1 and is clamped: "75" gives 0.75, "-5" gives 0, "250" gives
			// 1. A non-numeric value leaves f at 1, and that value is still applied.
			float f = 1f;

			try
			{
				int i = Integer.parseInt(tmp);
				if (i < 0)
					f = 0;
				else if (i > 100)
					f = 1;
				else
					f = (float)i/100;
			}
			catch (NumberFormatException e)
			{
			}
			_WaveformControl.setTraceIntensity(f);
		}


		// Graticule color
		if ((tmp = parent.getProperty(PARAM_GRATICULE_COLOR)) != null)
		{
			_WaveformControl.setGraticuleColor(ParamUtils.parseColorCode(tmp));
		}


		// GRATICULE INTENSITY
		if ((tmp = parent.getProperty(PARAM_GRATICULE_INTENSITY)) != null)
		{
			// Same mapping as trace intensity: "40" gives 0.4, and non-numeric text gives 1.
			float f = 1f;

			try
			{
				int i = Integer.parseInt(tmp);
				if (i < 0)
					f = 0;
				else if (i > 100)
					f = 1;
				else
					f = (float)i/100;
			}
			catch (NumberFormatException e)
			{
			}
			_WaveformControl.setGraticuleIntensity(f);
		}

		// PbPr 350mV OFFSET
		if ((tmp = parent.getProperty(PARAM_OFFSET_PBPR_350MV)) != null)
		{
			// true selects option 1 and false selects option 0.
			boolean keepOffset350mV = ParamUtils.parseBoolean(tmp);
			
			if(keepOffset350mV)
				_WaveformControl.setPbPrOFFSETOption(1);
			else
				_WaveformControl.setPbPrOFFSETOption(0);	
		}
	}

	/**
	 * Processes additional parameters specific to the Vector
	 */
	private void processVectorParameters(ViewerModel parent)
	{
		// The vector scope takes the single TraceColor property rather than the per-channel Y, Pb
		// and Pr colors.
		String tmp;

		// TRACE COLOR
		if ((tmp = parent.getProperty(PARAM_TRACE_COLOR)) != null)
		{
			_VectorControl.setTraceColor(ParamUtils.parseColorCode(tmp));
		}
			
		// TRACE INTENSITY
		if ((tmp = parent.getProperty(PARAM_TRACE_INTENSITY)) != null)
		{
			// Same clamped percentage mapping as in the waveform helper.
			float f = 1f;

			try
			{
				int i = Integer.parseInt(tmp);
				if (i < 0)
					f = 0;
				else if (i > 100)
					f = 1;
				else
					f = (float)i/100;
			}
			catch (NumberFormatException e)
			{
			}
			_VectorControl.setTraceIntensity(f);
		}

		// Graticule color
		if ((tmp = parent.getProperty(PARAM_GRATICULE_COLOR)) != null)
		{
			_VectorControl.setGraticuleColor(ParamUtils.parseColorCode(tmp));
		}

		// GRATICULE INTENSITY
		if ((tmp = parent.getProperty(PARAM_GRATICULE_INTENSITY)) != null)
		{
			float f = 1f;

			try
			{
				int i = Integer.parseInt(tmp);
				if (i < 0)
					f = 0;
				else if (i > 100)
					f = 1;
				else
					f = (float)i/100;
			}
			catch (NumberFormatException e)
			{
			}
			_VectorControl.setGraticuleIntensity(f);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected Component createControlUI()
	{
		Component controlUI = null;
		// The result is null for any displayType other than 1 or 2.
		switch (displayType)
		{
			case 1:
				DigitalWaveformControlUI cui = new DigitalWaveformControlUI();
				cui.setTarget(this);
				controlUI = cui;
				break;
	
			case 2:
				DigitalVectorScopeControlUI cui2 = new DigitalVectorScopeControlUI();
				cui2.setTarget(this);
				controlUI = cui2;
				break;
		}

		return controlUI;
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getSpecialToolTipFragment()
	{
		return TOOL_TIP_AD_TXT;
	}

}
