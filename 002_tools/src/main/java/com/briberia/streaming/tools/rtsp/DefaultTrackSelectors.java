package com.briberia.streaming.tools.rtsp;

/**
 *	The DefaultTrackSelectors class implements static method to create the generic 
 *	TrackSelector objects available in the class.
 *
 */
public class DefaultTrackSelectors 
{
	
	/**
	 * The constructor is protected because selectors are obtained through the static factories; it
	 * still allows subclassing.
	 */
	protected DefaultTrackSelectors()
	{
	}

	
	/*
	 * Factory methods to instantiate generic TrackSelectors
	 */
	
	
	/**
	 *	Return a track selector which select the first audio track in
	 *	track array (nothing selected if not found).
	 *	
	 *	@return a generic audio TrackSelector.
	 */
	public static TrackSelector	getFirstAudioTrackSelector()
	{
		// Each factory call returns a new selector instance.
		return new FirstAudioTrackSelector();
	}
	
	
	/**
	 *	Return a generic track selector which select the first video track in
	 * 	track array (nothing selected if not found).
	 *	
	 *	@return a generic video TrackSelector.
	 */	
	public static TrackSelector	getFirstVideoTrackSelector()
	{
		return new FirstVideoTrackSelector();
	}
	
	
	/**
	 * Return a generic track selector which select the first metadata track in
	 * track array (nothing selected if not found).
	 *
	 * @return a generic metadata TrackSelector.
	 */
	public static TrackSelector	getFirstMetadataTrackSelector()
	{
		return new FirstMetadataTrackSelector();
	}
	
	
	/**
	 * 	Return a generic track selector which select the first RALM application track 
	 * 	in track array (nothing selected if not found).
	 *  
	 * @return a generic RALM TrackSelector.
	 */
	public static TrackSelector	getFirstRALMTrackSelector()
	{
		return new FirstRALMTrackSelector();
	}
	
	/**
	 * 	Return a generic track selector which select the LineScope (analog) track. 
	 * 
	 * @return a generic LineScopeAnalog TrackSelector.
	 */
	public static TrackSelector getFirstAnalogLineScopeTrackSelector()
	{
		return new FirstAnalogLineScopeTrackSelector();
	}
	
	
	/**
	 * 	Return a generic track selector which select the LineScope (digital) track.
	 * 
	 * @return a generic LineScopeDigital TrackSelector.
	 */
	public static TrackSelector getFirstDigitalLineScopeTrackSelector()
	{
		return new FirstDigitalLineScopeTrackSelector();
	}
	
	
	/**
	 *	Return a track selector which select the second audio track in
	 *	the track list (nothing selected if not found).
	 *	
	 *	@return a generic audio TrackSelector for second audio track.
	 */
	public static TrackSelector getSecondAudioTrackSelector()
	{
		return new SecondAudioTrackSelector();
	}
	
	
	/**
	 *	Return a track selector which select the second video track in
	 *	the track list (nothing selected if not found).
	 *	
	 *	@return a generic video TrackSelector for second video track.
	 */
	public static TrackSelector getSecondVideoTrackSelector()
	{
	 	return new SecondVideoTrackSelector();
	}
	
	
	/**
	 *	Return a track selector which select all tracks available.
	 *	
	 *	@return a generic TrackSelector which selects all available tracks.
	 */
	public static TrackSelector getAllTracksSelector()
	{
		return new AllTracksSelector();
	}
	
	
	/**
	 *	Return a TrackSelector that do nothing (NULL selector).
	 *
	 *	@return a TrackSelector that selects no track.
	 */
	public static TrackSelector getNullSelector()
	{
		return new NullSelector();
	}

	private static class NullSelector implements TrackSelector
	{
		/**
		 * No argument checks are made here, so null or mismatched arrays are accepted and left
		 * unchanged.
		 */
		public void select(TrackInfo[] tracks, boolean[] selection) 
		{
			// --- Do nothing
		}
		
		
		public String getMediaType()
		{
			// Callers must handle a null media type from this selector.
			return null;
		}

		public int compareTo(TrackSelector otherSelector)
		{
			// Any two NullSelectors compare equal; comparing with any other kind of selector
			// throws.
			if (!(otherSelector instanceof NullSelector))
			{
				throw new ClassCastException("A NullSelector is expected.");
			}
				
			return 0;
		}
	}
	
	
	/**
	 *	Generic implementation for an 'all tracks' selector.
	 */
	private static class AllTracksSelector implements TrackSelector
	{
		public void select(TrackInfo[] tracks, boolean[] selection) 
		{
			if (tracks == null || tracks.length == 0)
			{
				throw new IllegalArgumentException("Null or empty tracks array in argument");
			}
			
			// A null selection array fails here with a NullPointerException, not an
			// IllegalArgumentException.
			if (tracks.length != selection.length)
			{
				throw new IllegalArgumentException("Unmatched tracks and selection array");
			}
						
			for(int i=0; i< selection.length; i++)
			{
				selection[i] = true;
			}
		}
		
		
		public String getMediaType()
		{
			return "all";
		}

		/**
		 * This always throws, even against another AllTracksSelector, so this selector cannot be
		 * placed in a sorted collection.
		 */
		public int compareTo(TrackSelector otherSelector)
		{
			throw new ClassCastException("Cannot use AllTracksSelector to compareTo.");
		}
	}
	
	
	/**
	 *	Generic implementation for a track selector. This selector remains
	 *  quite simple: it searches the selector's corresponding media type
	 *  in the tracks array (tracks[i].getMedia returns the track media) 
	 *  and pick the first (or n) occurence.
	 */
	private static class GenericTrackSelector implements TrackSelector
	{
		private String mediatype;
		private int ordinal;
		
		public GenericTrackSelector(String mediatype)
		{
			this(mediatype, 1);
		}
		
	
		/**
		 *	Constructor of generic track selector.
		 *
		 *	@param mediatype media type to search for (not null)
		 *	@param ordinal track number to pick
		 */
		public GenericTrackSelector(String mediatype, int ordinal) 
		{
			if (mediatype == null)
			{
				throw new IllegalArgumentException("Media type must not be null");
			}
		
			// Ordinals start at 1, so 1 means the first matching track.
			if (ordinal <1)
			{
				throw new IllegalArgumentException("Track ordinal must be > 0");
			}
		
			this.mediatype = mediatype;
			this.ordinal = ordinal;
		}
		
		
		public void select(TrackInfo[] tracks, boolean[] selection) 
		{
			if (tracks == null || tracks.length == 0)
			{
				throw new IllegalArgumentException("Null or empty tracks array in argument");
			}
			
			if (tracks.length != selection.length)
			{
				throw new IllegalArgumentException("Unmatched tracks and selection array");
			}
			
			int count = 0;
			for(int i=0; i<tracks.length; i++)
			{
				// The loop stops at the selected track, so a null element after it is never
				// detected. A throw here leaves the selection unchanged.
				if (tracks[i] == null)
				{
					throw new IllegalArgumentException("Null element in tracks array (idx=" + i + ")");
				}
					
				// MPEG-2 TS tracks count as both audio and video
				if (tracks[i].getMedia().equalsIgnoreCase(mediatype) || 
					(tracks[i].getCodec().equalsIgnoreCase("mp2t") &&
					(mediatype.equalsIgnoreCase("video") || mediatype.equalsIgnoreCase("audio"))))
				{
					count++;
					// At most one entry is set, the nth match. With fewer matches than the
					// ordinal, nothing is set.
					if (count >= ordinal) 
					{
						selection[i] = true;
						break;
					}
				}
			}
		}
		
		public String getMediaType()
		{
			return this.mediatype;
		}

		public int compareTo(TrackSelector otherSelector)
		{
			int compare = -1;
			// A GenericApplTrackSelector is not a GenericTrackSelector, so comparing the two kinds
			// throws.
			if (!(otherSelector instanceof GenericTrackSelector))
			{
				throw new ClassCastException("A GenericApplTrackSelector is expected.");
			}
			
			// The other selector is compared with this one, which reverses the natural order:
			// media types sort descending, then ordinals sort descending.
			compare = ((GenericTrackSelector)otherSelector).mediatype.compareTo(mediatype);
			
			if (compare != 0) return compare;
			
			// Both ordinals are at least 1, so this subtraction cannot overflow.
			compare = ((GenericTrackSelector)otherSelector).ordinal - ordinal;
			
			return compare;
		}
	}
	
	
	/**
	 *	A TrackSelector that select the first audio track (nothing selected if not found).
	 */
	private static class FirstAudioTrackSelector extends GenericTrackSelector
	{
		/**
		 * The subclasses only fix the constructor arguments. Comparison looks at fields only, so
		 * equal fields compare as 0 whatever the subclass.
		 */
		public FirstAudioTrackSelector()
		{
			super("audio");
		}
	}

	
	/**
	 *	A TrackSelector that select the second audio track (nothing selected if not found).
	 */
	private static class SecondAudioTrackSelector extends GenericTrackSelector
	{
		public SecondAudioTrackSelector()
		{
			super("audio", 2);
		}
	}
	
	
	/**
	 *	A TrackSelector that select the first video track (nothing selected if 
	 *  no video track is found).
	 */
	private static class FirstVideoTrackSelector extends GenericTrackSelector
	{
		public FirstVideoTrackSelector()
		{
			super("video");
		}
	}
	
	
	/**
	 *	A TrackSelector that select the first metadata track (nothing selected if 
	 *  no metadata track exist or is found).
	 */
	private static class FirstMetadataTrackSelector extends GenericTrackSelector
	{
		public FirstMetadataTrackSelector()
		{
			// The mp2t rule only applies to audio and video, so it never matches metadata.
			super("metadata");
		}
	}
	
	
	/**
	 *	A TrackSelector that select the second video track (nothing selected if not found).
	 */
	private static class SecondVideoTrackSelector extends GenericTrackSelector
	{
		public SecondVideoTrackSelector()
		{
			super("video", 2);
		}
	}
	
	
	/**
	 *	A TrackSelector that select the first RALM application
	 *	track (nothing selected if not found).
	 */
	private static class FirstRALMTrackSelector extends GenericApplTrackSelector
	{
		public FirstRALMTrackSelector()
		{
			// A track needs media "application" and this attribute to be selected.
			super("appli-subtype:x-mtralm");
		}
	}
	
	
	/**
	 *	A TrackSelector that select the (analog) LineScope track (nothing selected if not found).
	 */
	private static class FirstAnalogLineScopeTrackSelector extends GenericApplTrackSelector
	{
		public FirstAnalogLineScopeTrackSelector()
		{
			super("appli-subtype:x-mtanalogscope");
		}
	}
	
	
	/**
	 *	A TrackSelector that select the (digital) LineScope track (nothing selected if not found).
	 */
	private static class FirstDigitalLineScopeTrackSelector extends GenericApplTrackSelector
	{
		public FirstDigitalLineScopeTrackSelector()
		{
			super("appli-subtype:x-mtdigitalscope");
		}
	}

}
