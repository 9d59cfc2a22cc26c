package com.briberia.streaming.tools.media.codec.multiplexed.mp2t;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Time;
import javax.media.Track;
import javax.media.TrackListener;

/**
 * <p><b>Title:</b> TSTrack</p>
 * <p>Description: javax.media.Track associated to a Transport Stream</p>
 */
public class TSTrack implements Track 
{
	protected TSDemultiplexer demux;
	protected int trackId;
	protected int streamId;
	protected Format format;
	
	/**
	 * The demultiplexer does the reading, and the track only identifies itself by trackId. format
	 * stays null unless a subclass sets it.
	 */
	TSTrack( TSDemultiplexer demux , int trackId )
	{
		this.demux = demux;
		this.trackId = trackId;
	}
	
	
	
	
	public Format getFormat()
	{
		return format;
	}

	public Time getStartTime()
	{
	    return null;
	}

	public boolean isEnabled()
	{
	    return true;
	}

	public Time mapFrameToTime( int frameNumber )
	{
		/* Seek on demand is not yet implemented in this plug-in. */
		return new Time( 0L );
	}

	public int mapTimeToFrame( Time t )
	{
		/* Seek on demand is not yet implemented in this plug-in. */
	    return 0;
	}

	public void readFrame( Buffer buffer )
	{
		if ( buffer == null )
		{
			return;
		}

		// The track's format is stamped on the buffer before the demultiplexer fills it with data
		// for trackId.
		buffer.setFormat( format );
		demux.readFromTrack( buffer , trackId );
	}

	public void setEnabled( boolean enabled )
	{
	    // Tracks are always enabled.
	}

	public void setTrackListener( TrackListener listener )
	{
    }
	
	public Time getDuration()
	{
		return Time.TIME_UNKNOWN;
	}
		
}
