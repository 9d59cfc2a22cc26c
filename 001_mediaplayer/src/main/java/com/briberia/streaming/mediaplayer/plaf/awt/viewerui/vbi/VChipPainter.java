package com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * The VChipPainter takes the rating that it receives and draws it
 * 
 */

public class VChipPainter extends AbstractPainter {

	private final static Logger log = Logger.getLogger(VChipPainter.class);
    
	  /**
	   * Indexed by rating - initialRatingValue, in step with imageTxt; both hold 29 entries. A
	   * null entry has no image, only text.
	   */
	  private final static String[] imageNames = {
		null,
		"MPA_G.gif",
		"MPA_PG.gif",		
		"MPA_PG13.gif",
		"MPA_R.gif",		
		"MPA_NC17.gif",
		null,
		null,
		null,
		"US_TVY.gif",
		"US_TVY7.gif",
		"US_TVG.gif",
		"US_TVPG.gif",
		"US_TV14.gif",
		"US_TVMA.gif",
		null,
		"CANENG_C.gif",
		"CANENG_PLUSC8.gif",
		"CANENG_G.gif",
		"CANENG_PG.gif",
		"CANENG_PLUS14.gif",
		"CANENG_PLUS18.gif",
		"CANFRE_E.gif",
		"CANFRE_G.gif",
		"CANFRE_PLUS8ANS.gif",
		"CANFRE_PLUS13ANS.gif",
		"CANFRE_PLUS16ANS.gif",
		"CANFRE_PLUS18ANS.gif",
		null,
	};
	
	/** Textual representaion of the ratings */
	private final static String[] imageTxt = {
	    "MPA-Not Applicable",	
		"MPA-G",
		"MPA-PG",
		"MPA-PG-13",
		"MPA-R",
		"MPA-NC-17",
		"MPA-X Rated",
		"MPA-No Rating",
		"US-No Rating",
		"US-TVY",
		"US-TVY7",
		"US-TVG",
		"US-TVPG",
		"US-TV14",
		"US-TVMA",
		"CAN_ENG-Exempt",
		"CAN_ENG-Children",
		"CAN_ENG-Children8+",	
		"CAN_ENG-General",
		"CAN_ENG-Parental Guidance",
		"CAN_ENG-14+",
		"CAN_ENG-18+",
		"CAN-FRA-Exemption",
		"CAN-FRA-General",	
		"CAN-FRA-8+",
		"CAN-FRA-13+",
		"CAN-FRA-16+",
		"CAN-FRA-18+",
		"NON-US",
	};
	
	/**
	 * Ratings below 38 show nothing. For example, rating 41 gives index 3: "MPA_PG13.gif" and
	 * "MPA-PG-13".
	 */
	private static final int initialRatingValue = 38;
	private static final String PREFIX_RESOURCE_IMAGES = "com/briberia/icontrol/images/vchip/";
	/**
	 * Shared by every painter. A failed load is cached as null, so it is neither retried nor
	 * logged again.
	 */
	private static final HashMap hm_loadedImages = new HashMap(5);
	private static final Object lock = new Object();
	
	/** The rating to be displayed */
	private int rating = 0;
	
	private Image image = null;

	
	public VChipPainter (VBIDisplayUI owner) {
		super(owner);
	}
	
	public void setNewRating() {
		// Set the rating
		rating = owner.aVBIProcessor.getRating();

		// The previous image is kept, but paint draws nothing for this rating.
		if (rating < initialRatingValue) {
			return;
		}
			
		// try to find all the relevant image
 		image = getImage(rating-initialRatingValue);

	}

	/** 
	 * Actually do the painting to the given grapics object.
	 * @param g The Graphics object to paint to.
	 */
	public void paint(Graphics g) {
		
		if (rating < initialRatingValue) {
			return;
		}
		
		// Get the size of the current display component. Ensure that it's size corresponds to
		// the stored size
		Dimension size = owner.getSize();
		if (!currSize.equals(size)) {
			currSize.setSize(size);
		}
		
		// Ensure that the font size is calculated
		if (owner.getCurrentFont() == null) {
			// The font is computed only while the owner has none set.
			findBestFitFontSize(g);
		}

		drawText(g, 0, 1, Color.green, imageTxt[rating-initialRatingValue]);
		
		if (image != null) {
			// The image goes directly under the rating text.
			g.drawImage(image, 0, this.currTextHeight, null);
		}
	}

	/**
	 * Nothing to release.
	 */
	public void dispose() {
	}

	/**
	 * Get the image for the supplied rating index, loading and caching it on first use.
	 * @param idx index of the image to load
	 * @return the image, or null if there is none or it could not be loaded
	 */
	private static Image getImage(int idx) {
		if ((idx < 0) || (idx >= imageNames.length)) {
			log.warn("[loadImage] Invalid VCHIP image index number (" + idx + ")");
			return null;
		}

		Integer key = new Integer(idx);
		
        // Try to retrieve loaded image
		synchronized (lock) {
			if (hm_loadedImages.containsKey(key)) {
				return (Image)hm_loadedImages.get(key);
			}
		}

		// Loading happens outside the lock, so two threads may load the same image. The first
		// stored entry wins, and each caller returns its own copy.
		Image image = null;
        if (imageNames[idx] != null) {
			String res = PREFIX_RESOURCE_IMAGES + imageNames[idx];
            URL url = VChipPainter.class.getClassLoader().getResource(res);

			if (url != null) { 
				image = new ImageIcon(url).getImage();
			}

        }

		// Save loaded image
		synchronized (lock) {
			if (!hm_loadedImages.containsKey(key)) {
				hm_loadedImages.put(key, image);
			}
		}
			
        // Determine if image was successfully loaded
        if (image == null) {
			log.warn("[loadImage] Failed to load image (" + imageNames[idx] + ")");
        }

		return image;
	}
}
