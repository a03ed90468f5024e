/*
 * Listener that sends stream-info results for one AudioItem back to its Radio257466: loaded
 * metadata is shown as that item's track info, and an error records the url only for
 * ERROR_NOT_STATISTICS or ERROR_NO_PAGE.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257466$15 implements StreamInfoTask.LoadListener {
    final Radio257466 radio;
    final AudioItem item;

    Radio257466$15(Radio257466 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url. All other codes are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            this.radio.lastFailedStreamUri = url;
        }
    }
}
