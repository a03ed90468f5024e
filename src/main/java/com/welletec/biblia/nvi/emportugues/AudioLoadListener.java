/*
 * Passes the result of loading one stream's info back to the radio screen. Metadata goes to
 * showTrackInfo together with the item this listener was built for. Two specific error codes store
 * the failing URL in lastFailedStreamUri.
 */
package com.welletec.biblia.nvi.emportugues;

final class AudioLoadListener implements StreamInfoTask.LoadListener {
    final Radio257552 radio;
    final AudioItem item;
    
    AudioLoadListener(Radio257552 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_NOT_STATISTICS and ERROR_NO_PAGE keep the URL on the radio. Other errors drop
        // it.
        if (errorCode == StreamInfoTask.ERROR_NOT_STATISTICS
                || errorCode == StreamInfoTask.ERROR_NO_PAGE)
            radio.lastFailedStreamUri = url;
    }
}
