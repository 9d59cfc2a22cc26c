package com.briberia.streaming.mediaplayer.core.util;

import java.util.HashMap;
import java.util.Map;

public class IControlStreamReaderFactoryImpl implements StreamReaderFactoryInterface
{
    private Map<Integer, AbstractMediaStreamReader> mapCachedReaders = new HashMap<Integer, AbstractMediaStreamReader>();
    public synchronized AbstractMediaStreamReader createStreamReader( 
        final String url, 
        final int mediaPlayerID)
    {
        AbstractMediaStreamReader amsr = null;
        
        if (url.startsWith("rtsp://")) {
            amsr = new RtspMediaStreamReader(mediaPlayerID);
        }else if( url.startsWith("rtp://") ) {
        	if (mapCachedReaders.containsKey(mediaPlayerID))
        		amsr = mapCachedReaders.get(mediaPlayerID);
        	else
        	{
	            amsr = new MulticastMediaStreamReader();
	            mapCachedReaders.put(mediaPlayerID, amsr);
        	}
        }else if (url.startsWith("video://") || url.startsWith("rgb://")) {
            BasebandVideoStreamReader bvsr = new BasebandVideoStreamReader();
            amsr = bvsr;
        }else if( url.startsWith("udp://") ){
        	amsr = new UdpMediaStreamReader();
        }
        return amsr;
    }
    
    /**
     * Drops only the cache entry and does not close the reader. Unknown IDs are ignored.
     */
    public synchronized void disposeOfReader(int mediaPlayerID)
    {
    	if(mapCachedReaders.containsKey(mediaPlayerID))
    		mapCachedReaders.remove(mediaPlayerID);
    }
}
