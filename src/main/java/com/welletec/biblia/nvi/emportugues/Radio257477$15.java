/*
 * Listener for a stream info lookup on one audio item: a successful result is handed to the radio
 * screen for display, and some error codes record the failing url there.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257477$15 implements StreamInfoTask.LoadListener {
    final Radio257477 radio;
    final com.welletec.biblia.nvi.emportugues.AudioItem item;

    Radio257477$15(Radio257477 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // The item captured at construction goes along with the metadata, so the display belongs
        // to the item this lookup started for.
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url. Others leave lastFailedStreamUri unchanged.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            this.radio.lastFailedStreamUri = url;
        }
    }
}
