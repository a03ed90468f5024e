/*
 * Listener for a stream-info load tied to one Radio257538 and AudioItem. On success it passes the
 * loaded metadata with the item to the outer showTrackInfo, and on some error codes it records the
 * failing URL in lastFailedStreamUri.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257538$15 implements StreamInfoTask.LoadListener {

    final Radio257538 outer;

    final AudioItem item;
    Radio257538$15(Radio257538 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

	@Override	
	public final void onLoaded(StreamMetadata trackinfo)
	{
	    outer.showTrackInfo(item, trackinfo);
	}

	@Override	
	public final void onError(String url, int code)
	{
	    // Only codes -3 and -1 keep the URL; other error codes are ignored.
	    if(code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE){
	    	outer.lastFailedStreamUri = url;
	    }
	}
}
