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
	public final void onError(String lastHtml, int cacheState)
	{
	    // Only cache states -3 and -1 keep the returned HTML; other error states are ignored.
	    if(cacheState == -3 || cacheState == -1){
	    	outer.lastHtml = lastHtml;
	    }
	}
}
