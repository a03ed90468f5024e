package com.welletec.biblia.nvi.emportugues;

/**
 * Listener for one item's stream load. Only error codes -3 and -1 keep the URL; other
 * codes are ignored.
 */
final class Radio257546$15 implements StreamInfoTask.LoadListener {
    final AudioItem item;
    final Radio257546 activity;

    Radio257546$15(Radio257546 radio257546, AudioItem audioItem) {
        this.activity = radio257546;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        this.activity.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            this.activity.lastFailedStreamUri = url;
        }
    }
}
