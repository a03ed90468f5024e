/*
 * Listener for a stream info lookup for one audio item: on success it passes the metadata to the
 * radio to show with that item, and on two error codes it stores the failing url in
 * lastFailedStreamUri.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257483$15
implements StreamInfoTask.LoadListener
{
    final Radio257483 radio;
    final AudioItem item;
    
    Radio257483$15(final Radio257483 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamMetadata metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -3 and -1 keep the url; other errors are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            this.radio.lastFailedStreamUri = url;
        }
    }
}
