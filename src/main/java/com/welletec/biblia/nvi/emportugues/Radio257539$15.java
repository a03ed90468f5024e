/*
 * Receives the result of a StreamInfoTask for one audio item and passes any metadata found to the
 * Radio257539 screen's showTrackInfo for that item.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257539$15 implements StreamInfoTask.LoadListener {
    final Radio257539 radio;
    final AudioItem item;

    Radio257539$15(Radio257539 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }
    
    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
    	// The item captured at construction goes with the metadata, so the info shown matches the
    	// item that was requested.
    	radio.showTrackInfo(item, streamMetadata);
	}

    @Override
	public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastFailedStreamUri; any other error is ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
        	radio.lastFailedStreamUri = url;
        }
    }
}
