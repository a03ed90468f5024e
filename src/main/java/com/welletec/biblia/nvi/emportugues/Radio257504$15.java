/*
 * Receives the result of a stream-info lookup for one audio item: on success it passes the
 * metadata and that item to the radio's showTrackInfo, and on the two listed errors it records the
 * failing URL.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257504$15 implements StreamInfoTask.LoadListener {
    final Radio257504 radio;
    final AudioItem item;

    Radio257504$15(Radio257504 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        radio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastFailedStreamUri; other errors are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            radio.lastFailedStreamUri = url;
        }
    }
}
