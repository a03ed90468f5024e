/*
 * Receives the outcome of a StreamInfoTask started for one audio item. A successful load passes
 * that item and its metadata to the radio's showTrackInfo, while a failure may only record the URL
 * that failed.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * Forwards stream metadata for one item to the activity.
 */
final class Radio257537_TrackInfoLoadListener implements StreamInfoTask.LoadListener {
    private final Radio257537 radio;
    private final AudioItem item;

    Radio257537_TrackInfoLoadListener(Radio257537 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only results -3 and -1 keep the URL in lastFailedStreamUri. Other results are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            // Nothing else happens on error: no dialog is removed here and showTrackInfo is not
            // called.
            radio.lastFailedStreamUri = url;
        }
    }
}
