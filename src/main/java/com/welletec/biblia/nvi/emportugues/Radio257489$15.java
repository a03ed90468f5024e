/*
 * Forwards the result of a stream info lookup for one AudioItem to Radio257489: metadata is shown
 * as track info for that item, and some errors record the failing URL.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257489$15 implements StreamInfoTask.LoadListener {
    final Radio257489 radio;
    final AudioItem item;

    Radio257489$15(Radio257489 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata meta) {
        radio.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastFailedStreamUri; all other codes are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            radio.lastFailedStreamUri = url;
        }
    }
}
