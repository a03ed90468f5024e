/*
 * Receives the result of a stream metadata lookup for the AudioItem it was built with. Metadata is
 * shown on the radio for that item, and the failing URL is stored only for two specific error
 * codes.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257497$15 implements StreamInfoTask.LoadListener {
    final Radio257497 radio;
    final AudioItem item;

    Radio257497$15(Radio257497 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only response codes -3 and -1 keep the URL. Other errors are ignored.
        if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) || (code == StreamInfoTask.ERROR_NO_PAGE)) {
            radio.lastFailedStreamUri = url;
        }
    }
}
