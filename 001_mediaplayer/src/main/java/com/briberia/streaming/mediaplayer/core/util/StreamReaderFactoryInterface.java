package com.briberia.streaming.mediaplayer.core.util;

/** An interface that provides access to the {@link AbstractMediaStreamReader} classes.<br/> 
 * <br/> 
 * An Factory implementing this interface must be registered in using the property key {@link StreamReaderFactory#STREAM_READER_FACTORY_IMPL_KEY}.<br/> 
 *
 */
public interface StreamReaderFactoryInterface
{
	/** Create a stream reader based on the URL for the specified player ID.
	 * 
	 * @param url the url of the stream to open
	 * @param mediaPlayerID is the identifier of the player which will consume the stream
	 * @return the reader 
	 */
	AbstractMediaStreamReader createStreamReader(String url, int mediaPlayerID); 

	/** Dispose of the reader associated with the specified MediaPlayer 
	 * 
	 * @param mediaPlayerID is the ID of the media player whose stream is to be disposed
	 */
	void disposeOfReader(int mediaPlayerID); 
}
