/*
 * Handles the result of a stream-info lookup for one AudioItem on the radio screen. On success it
 * shows that item's track info with the returned metadata, and on two specific error codes it
 * records the failing URL on the radio.
 */
package com.welletec.biblia.nvi.emportugues;

import com.welletec.biblia.nvi.emportugues.StreamInfoTask.LoadListener;

final class Radio257502$15 implements LoadListener {
    final /* synthetic */ AudioItem item;

    Radio257502$15(Radio257502 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio257502 radio;

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 record the url in lastFailedStreamUri. Other codes are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            this.radio.lastFailedStreamUri = url;
        }
    }
}
