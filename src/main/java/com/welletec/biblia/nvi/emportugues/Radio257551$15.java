/*
 * Listener for a stream-info lookup on one audio item: a result is shown in the activity for that
 * item, and some error codes record the failing URL on the activity.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257551$15 implements StreamInfoTask.LoadListener {
    final Radio257551 activity;
    final AudioItem item;
    
    Radio257551$15(Radio257551 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(StreamMetadata trackInfo) {
        // The item captured at construction is passed along, so the info is shown for the item the
        // lookup was made for.
        activity.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Codes -1 and -3 store the URL in lastFailedStreamUri. -2 and every other value are
        // ignored.
        switch (code) {
        	case StreamInfoTask.ERROR_NO_PAGE:
        	case StreamInfoTask.ERROR_NOT_STATISTICS:
        		activity.lastFailedStreamUri = url;
        		break;
        	case -2:
        	default:
        		break;
        }
    }
}
