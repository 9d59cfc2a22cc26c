/*
 * Produces millisecond timestamps spaced by a fixed frame interval from the wall clock. Each call
 * advances the previous value by delta; when the clock runs more than a frame ahead, a counter
 * tracks whether the lag keeps growing, and after five such steps the sequence restarts from the
 * current time.
 */
package com.briberia.streaming.tools;

public class StreamTimeStampCalculator {
	
	
	
	//how many lost frames in same direction triggers resync
	private static final int CONTINEOUS_RETARDED_FRAMES_DROP_ALL = 5; 
	
	//timestamp calculations variables 
	private long lastTimeStamp ;
	private int  delta ;
	int lastRetarededFrames ; 
	int retaredFramesCounter ; 
	boolean isCorrectionMode ; 
	
	
	public int getDelta() {
		return delta;
	}

	public void setFrameRate(int frameRate) {
		if (frameRate > 0)
			delta = 1000 / frameRate ;
	}
	
	public void initTimeStamp() {
		lastTimeStamp = 0 ;
	}
	
	
	private void correctionOK(){
		lastTimeStamp = 0 ; 
		lastRetarededFrames = 0 ; 
		retaredFramesCounter = 0 ; 
		isCorrectionMode = false ; 
	}
	
	//currently returns the time unchanged
	private long getRTPTime(long t) {
		return t ; 
	}
	
	public long getNextTimeStamp() {
		long current = System.currentTimeMillis() ;
		long next = 0 ; 
		
		// With no previous value or no frame rate set, the raw clock time is returned.
		if (lastTimeStamp == 0 || delta == 0) {
			lastTimeStamp = current ; 
			next = lastTimeStamp;        
			return  getRTPTime(next) ; 
		}
		
		next = lastTimeStamp + delta ;
		
		int diff = 0 ; 
		if ( current > next  ) { 
			diff = (int) (current - next) ;
			
			if (diff > delta ) { /* we are late more then a full frame*/
				
				if (!isCorrectionMode) isCorrectionMode = true ;
				
				// With last 1000, delta 40 and current 1130, next is 1040, diff is 90 and this
				// gives 2 frames behind.
				int retartedFrames = diff / delta  ; 
				// Grows only while the lag keeps increasing; otherwise it shrinks but never below
				// zero.
				if ( retartedFrames > lastRetarededFrames ){
					retaredFramesCounter++ ; 
				} else {
					retaredFramesCounter-- ; 
					if ( retaredFramesCounter < 0 ) 
						retaredFramesCounter = 0 ; 
				}
				
				lastRetarededFrames = retartedFrames ; 
				
				if ( retaredFramesCounter  == CONTINEOUS_RETARDED_FRAMES_DROP_ALL ) {
					initTimeStamp() ; 
					correctionOK() ;
					next = current; 
					return getRTPTime(next); // reset time stamp to the current time
				}
				
				
			} else {
				if (isCorrectionMode)
					correctionOK() ;
				
			}
			
		} else { /* current <= next*/
			if (isCorrectionMode)
				correctionOK() ;
		}   

		lastTimeStamp = next;
		
		return getRTPTime(next);
	}

}
