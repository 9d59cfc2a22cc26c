package com.briberia.streaming.tools.rtsp;

/**
 *	The GenericApplTrackSelector class is the generic implementation for all 
 *	application-dedicated TrackSelector.
 *
 */
public class GenericApplTrackSelector implements TrackSelector
{
	private String matchAttr;
	private int ordinal;
	
	public GenericApplTrackSelector(String matchAttr)
	{
		this(matchAttr, 1);
	}
	
	
	/**
	 *	Constructor of Generic Appl track selector.
	 *
	 *	@param matchAttr application attribute to search for (not null)
	 *	@param ordinal track number to pick
	 */
	public GenericApplTrackSelector(String matchAttr, int ordinal)
	{
		if (matchAttr == null)
		{
			throw new IllegalArgumentException("matchAttr must not be null");
		}

		// Ordinals start at 1, so 1 means the first matching track.
		if (ordinal <1)
		{
			throw new IllegalArgumentException("Track ordinal must be > 0");
		}

		this.matchAttr = matchAttr;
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
			if (tracks[i] == null)
			{
				throw new IllegalArgumentException("Null element in tracks array (idx=" + i + ")");
			}
			
			// Both conditions must hold: the media is "application", ignoring case, and the
			// attribute is present. The mp2t rule does not apply here.
			if (tracks[i].getMedia().equalsIgnoreCase("application") && tracks[i].hasAttribute(matchAttr))
			{
				count++;
				// Only the nth match is marked, and the loop then stops, so null elements after it
				// go unchecked. Other entries are left as they were.
				if (count >= ordinal) 
				{
					selection[i] = true;
					break;
				}
			}
		}
		
	}
	
	public int compareTo(TrackSelector otherSelector)
	{
		int compare = -1;
		// A GenericTrackSelector is rejected here, so the two selector families cannot be sorted
		// together.
		if (!(otherSelector instanceof GenericApplTrackSelector))
		{
			throw new ClassCastException("A GenericApplTrackSelector is expected.");
		}
		
		// The other selector is compared with this one, so attributes sort descending, then
		// ordinals. Because both ordinals are at least 1, the later subtraction cannot overflow.
		compare = ((GenericApplTrackSelector)otherSelector).matchAttr.compareTo(matchAttr);
		
		if (compare != 0) return compare;
		
		compare = ((GenericApplTrackSelector)otherSelector).ordinal - ordinal;
		
		return compare;		
	}
	
	public String getMediaType()
	{
		// Returns the matched application attribute rather than a media type
		return matchAttr;
	}
}
