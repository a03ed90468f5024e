/*
 * Receives a StreamInfoTask result for one AudioItem and passes metadata to
 * Radio257470.loadTrackInfo. For an error, only two codes record the failing url in
 * lastFailedStreamUri, and other codes change nothing.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257470$15 implements StreamInfoTask.LoadListener {
    
    final Radio257470 radio;
    
    final AudioItem item;
    
    Radio257470$15(Radio257470 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        radio.loadTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Keep the url only for the codes -3 and -1
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
            radio.lastFailedStreamUri = url;
    }
}
