/*
 * Stream-metadata listener tied to one radio object and one audio item. A successful lookup hands
 * the metadata and that item to showTrackInfo, and a failed one may record the URL.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257545$15 implements StreamInfoTask.LoadListener {
    final Radio257545 radio;
    final AudioItem item;
    
    Radio257545$15(final Radio257545 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamMetadata streamMetadata) {
        // The item passed on is the one captured at construction, not anything taken from the
        // metadata.
        this.radio.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -3 and -1 keep the URL in lastFailedStreamUri; other codes are
        // ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            this.radio.lastFailedStreamUri = url;
        }
    }
}
