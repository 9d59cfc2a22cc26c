/*
 * Shows one centered line of fixed text inside a custom border, styled from properties read from a
 * ViewerModel. The constructor builds the label and the border. Either initialize overload stores
 * the model and, when it is non-null, applies the text, the text color, the four border colors and
 * a font. The font is built only when a font name is given. dispose only drops the model
 * reference, and the preferred size is cached on first query and replaced by any non-null value
 * passed to setPreferredSize.
 */
package com.briberia.streaming.mediaplayer.plaf.awt.viewerui;

import com.briberia.streaming.mediaplayer.core.ViewerModel;
import com.briberia.streaming.mediaplayer.core.ViewerUI;
import com.briberia.streaming.mediaplayer.plaf.awt.beans.UmdBorderBean;
import com.briberia.streaming.mediaplayer.plaf.awt.util.ParamUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.media.renderer.VideoRenderer;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

//--------------------------------------------------------------------------------
//          [b][c]Viewer UI to display static UMD[/c][/b]
//--------------------------------------------------------------------------------
public class StaticUMDViewerUI extends JPanel implements ViewerUI {

	private static final long serialVersionUID = -1455409579496857709L;
	
	// --------------------------------------------------------
	// Components
	// --------------------------------------------------------
	private JLabel	jLabel1			= null;
	
	/**
	 * Created during construction by initUmdBorder and installed as the panel border, so the color
	 * setters in processParameters change the very instance that paints.
	 */
	private UmdBorderBean umdBorder = null;
	
	// --------------------------------------------------------
	// Variables
	// --------------------------------------------------------
	private ViewerModel parent = null;

	/**
	 * Cached preferred size; once filled, getPreferredSize stops asking the layout and later
	 * content changes no longer alter it.
	 */
	private Dimension preferredSize = null;
	
	// --------------------------------------------------------
	// Static Parameters
	// --------------------------------------------------------
	protected static final String PARAM_STATIC_UMD_TEXT	 	= "StaticUMDText";
	protected static final String PARAM_TEXT_COLOR 			= "TextColor";

	protected static final String PARAM_INSIDE_COLOR		= "InsideColor";
	protected static final String PARAM_LEFT_COLOR			= "LeftColor";
	protected static final String PARAM_RIGHT_COLOR 		= "RightColor";
	protected static final String PARAM_BOTTOM_COLOR		= "BottomColor";
	
	/**
	 * The size and style keys are only read when TextFontName is present.
	 */
	protected static final String PARAM_TEXT_FONT_NAME		= "TextFontName";
	protected static final String PARAM_TEXT_FONT_SIZE		= "TextFontSize";
	protected static final String PARAM_TEXT_FONT_STYLE		= "TextFontStyle";
	
	// ================================================================
	//                        C O N S T R U C T O R
	// ================================================================

	public StaticUMDViewerUI()
	{
		initComponents();
	}
	
	// ================================================================
	//                        Initialization functions
	// ================================================================
	private void initComponents() {
        
		jLabel1 	= new JLabel();
		
		setLayout(new BorderLayout());
		// The border must exist before processParameters sets its colors, so creating it here
		// keeps those color steps from meeting a null field.
		setBorder(initUmdBorder());
		setBackground(new java.awt.Color(60, 60, 60));
		// With opacity off, Swing does not fill the panel background, so the gray set just above
		// is not painted by the panel itself.
		setOpaque(false);
		
		jLabel1.setForeground(new java.awt.Color(255, 255, 255));
		jLabel1.setBackground(new java.awt.Color(60, 60, 60));
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		add(jLabel1, BorderLayout.CENTER);
		
    }

	//-------------------------------------------------------------
	// interface ViewerUI
	//-------------------------------------------------------------
	public void dispose()
	{
		parent = null;
	}

	public void initialize(ViewerModel viewerModel, VideoRenderer videoRenderer)
	{
		parent = viewerModel;
		
		// A null model still replaces the stored one but skips all property processing.
		if(viewerModel != null)
		{
			// customize UMD display according to processed parameters:
			processParameters(viewerModel);
		}
	}

	/* (non-Javadoc)
	 * @see com.briberia.streaming.mediaplayer.core.ViewerUI#initialize(com.briberia.streaming.mediaplayer.core.ViewerModel, java.awt.Component)
	 */
	public void initialize(ViewerModel viewerModel, Component comp) 
	{
		parent = viewerModel;
		
		if(viewerModel != null)
		{
			// customize UMD display according to processed parameters:
			processParameters(viewerModel);
		}
	}
	
	public Dimension getPreferredSize()
	{
		// The first call stores the layout-computed size, for example with the label text still
		// empty, and every later call returns that stored value.
		if(preferredSize == null)
			preferredSize = super.getPreferredSize();
		
		return preferredSize;
	}
	
	public void setPreferredSize(Dimension size)
	{
		// A null size keeps the cached value, so getPreferredSize still returns the last non-null
		// size even though the superclass was given null.
		if(size != null)
			preferredSize = size;
		
		super.setPreferredSize(size);
	}

	public ViewerModel getViewerModelParent()
	{
		return parent;
	}
	
	//-------------------------------------------------------------
	// methods
	//-------------------------------------------------------------
	public void processParameters(ViewerModel parent){
		// Defaults used when a font name is given but the size or style is missing or unusable: 9
		// point bold.
		int			fontSize	= 9;
		int			fontStyle	= Font.BOLD;
		String		fontName	= null;
		String		tmp			= null;
		
		if((tmp = parent.getProperty(PARAM_STATIC_UMD_TEXT)) != null)
			jLabel1.setText(tmp);
		
		if((tmp = parent.getProperty(PARAM_TEXT_COLOR)) != null)
			jLabel1.setForeground(ParamUtils.parseColorCode(tmp));
		
		if((tmp = parent.getProperty(PARAM_INSIDE_COLOR)) != null)
			umdBorder.setInsideColor(ParamUtils.parseColorCode(tmp));

		if((tmp = parent.getProperty(PARAM_LEFT_COLOR)) != null)
			umdBorder.setLeftColor(ParamUtils.parseColorCode(tmp));
		
		if((tmp = parent.getProperty(PARAM_RIGHT_COLOR)) != null)
			umdBorder.setRightColor(ParamUtils.parseColorCode(tmp));
		
		if((tmp = parent.getProperty(PARAM_BOTTOM_COLOR)) != null)
			umdBorder.setBottomColor(ParamUtils.parseColorCode(tmp));
		
		// --- Font ---
		if((tmp = parent.getProperty(PARAM_TEXT_FONT_NAME)) != null)
		{
			fontName = tmp;

			if((tmp = parent.getProperty(PARAM_TEXT_FONT_SIZE)) != null)
			{
				try{
					// A value such as "12pt" fails to parse and leaves the size at 9.
					fontSize = Integer.parseInt(tmp);
				}catch(NumberFormatException nfex){}
			}

			if((tmp = parent.getProperty(PARAM_TEXT_FONT_STYLE)) != null)
			{
				// Only NORMAL and ITALIC, in any case, change the style; any other value,
				// including BOLD, keeps bold.
				if(tmp.equalsIgnoreCase("NORMAL"))
					fontStyle = Font.PLAIN;
				else
				if(tmp.equalsIgnoreCase("ITALIC"))
					fontStyle = Font.ITALIC;
			}

			// Any failure while building or applying the font is swallowed, leaving the label's
			// previous font in place.
			try
			{
				Font fnt = new Font(fontName, fontStyle, fontSize);
				
				jLabel1.setFont(fnt);
			}catch (Exception ex)
			{}
		}
	}
	
	//--------------------------------------------------------------------------------
	//				          [b][c]UMD Border[/c][/b]
	//--------------------------------------------------------------------------------
	private Border initUmdBorder()
	{
		// Creates the border on first use only, so repeated calls return the same instance.
		if(umdBorder == null)
		{
			umdBorder = new UmdBorderBean();
		}
		return umdBorder;
	}
}
