package com.briberia.streaming.tools.media.codec.multiplexed.mp2t;

import javax.media.format.VideoFormat;

/**
 * <p><b>Title:</b> TSVideoTrack</p>
 * <p>
 * Description: Javax.media.Track representing a video TS stream.
 * </p>
 */
public class TSVideoTrack extends TSTrack 
{

	

	/**
	 * Constructor
	 * @param inDemux
	 * @param inTrackId
	 * @param inCodec
	 */
	TSVideoTrack( TSDemultiplexer inDemux , int inTrackId , String inCodec )
	{
		super( inDemux , inTrackId );
		// The codec string becomes the encoding of the track's VideoFormat; no size or frame rate
		// is given.
		this.format = new VideoFormat( inCodec );
	}

}
