package com.welletec.biblia.nvi.emportugues;

/**
 * Ties the stream-info result to the item captured when the request was made. Error codes other
 * than -3 and -1 leave lastFailedStreamUri unchanged.
 */
final class Radio257491$15 implements StreamInfoTask.LoadListener {
    final Radio257491 radio;
    final AudioItem item;

    Radio257491$15(Radio257491 radio,
                   AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Keep the URL only for error codes -3 and -1.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS ||
                code == StreamInfoTask.ERROR_NO_PAGE) {
            radio.lastFailedStreamUri = url;
        }
    }
}
