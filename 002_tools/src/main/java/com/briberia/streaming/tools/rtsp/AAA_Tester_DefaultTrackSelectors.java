/*
 * Runs several of the factory selectors from DefaultTrackSelectors against one fixed array of five
 * tracks and prints which track each one marks. Each test gets a new boolean array of the same
 * length as the track array, because the selectors reject a length mismatch and only ever set
 * entries to true, so a reused array would keep earlier marks.
 */
package com.briberia.streaming.tools.rtsp;

public class AAA_Tester_DefaultTrackSelectors 
{
	/**
	 *	MAIN ENTRY
	 */
	public static void main(String[] args) 
	{
		// Build a sample list of tracks
		TrackInfo[] tracks = new TrackInfo[5];
		tracks[0] = new TrackInfo("video", "MVC1", "1", 0x00, 0x00, 0x00);
		tracks[1] = new TrackInfo("audio", "MAC1", "2", 0x00, 0x00, 0x00);
		tracks[2] = new TrackInfo("audio", "MAC1", "3", 0x00, 0x00, 0x00);
		// Application tracks carry an attribute string, and GenericApplTrackSelector marks a track
		// only when its media is "application" and hasAttribute matches the selector's string
		// exactly as passed here.
		tracks[3] = new TrackInfo("application", "MTRALM", "4", new String[] {"appli-subtype:x-mtralm"}, 0x00, 0x00, 0x00);
		tracks[4] = new TrackInfo("application", "MTANALOGSCOPE", "5", new String[] {"appli-subtype:x-mtanalogscope"}, 0x00, 0x00, 0x00);
			

		TrackSelector selector = null;
		boolean[] selection = null;
		
		System.out.println("**********************************************");
		System.out.println("Test No. 1: Test FirstAudioTrackSelector");
		
		selector = DefaultTrackSelectors.getFirstAudioTrackSelector();
		selection = new boolean[tracks.length];
		selector.select(tracks, selection);
		printSelection(tracks, selection);
		
		
		System.out.println("**********************************************");
		System.out.println("Test No. 2: Test FirstVideoTrackSelector");
		
		selector = DefaultTrackSelectors.getFirstVideoTrackSelector();
		selection = new boolean[tracks.length];
		selector.select(tracks, selection);
		printSelection(tracks, selection);

		
		System.out.println("**********************************************");
		System.out.println("Test No. 3: Test SecondAudioTrackSelector");
		
		// Matching tracks are counted in array order and the second one is marked, so index 2 is
		// expected here, not index 1.
		selector = DefaultTrackSelectors.getSecondAudioTrackSelector();
		selection = new boolean[tracks.length];
		selector.select(tracks, selection);
		printSelection(tracks, selection);

		
		System.out.println("**********************************************");
		System.out.println("Test No. 4: Test SecondVideoTrackSelector");
		
		// Only one video track exists, so the count never reaches 2 and nothing is marked.
		selector = DefaultTrackSelectors.getSecondVideoTrackSelector();
		selection = new boolean[tracks.length];
		selector.select(tracks, selection);
		printSelection(tracks, selection);
	
		
		System.out.println("**********************************************");
		System.out.println("Test No. 5: Test AllTracksSelector");
		
		selector = DefaultTrackSelectors.getAllTracksSelector();
		selection = new boolean[tracks.length];
		selector.select(tracks, selection);
		printSelection(tracks, selection);
				

		
		System.out.println("**********************************************");
		System.out.println("Test No. 5: Test FirstRALMTrackSelector");
		
		// The first application track with the matching attribute is tracks[3], so only index 3 is
		// expected.
		selector = DefaultTrackSelectors.getFirstRALMTrackSelector();
		selection = new boolean[tracks.length];
		selector.select(tracks, selection);
		printSelection(tracks, selection);
			
		
		System.out.println("**********************************************");
		System.out.println("Test No. 5: Test FirstAnalogLineScopeTrackSelector");
		
		selector = DefaultTrackSelectors.getFirstAnalogLineScopeTrackSelector();
		selection = new boolean[tracks.length];
		selector.select(tracks, selection);
		printSelection(tracks, selection);
		
	
	}
	
		
	/*
	 *	Helper
	 */
	private static void printSelection(TrackInfo[] tracks, boolean[] selection)
	{
		for(int i=0; i<tracks.length; i++)
		{
			System.out.println(" * Track " + i + ": " + tracks[i]);
			// Only marked tracks get this extra line, and selection must be at least as long as
			// tracks or indexing fails.
			if (selection[i]) System.out.println("   \\--> Above track SELECTED");
		}	
	}
	
}
