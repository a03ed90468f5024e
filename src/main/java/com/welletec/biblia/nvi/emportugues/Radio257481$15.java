/*
 * A listener that passes loaded stream metadata, along with its audio item, to the radio's
 * showTrackInfo, and on an error with either of two codes records the url in lastFailedStreamUri.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257481$15 implements StreamInfoTask.LoadListener {

    final Radio257481 radio;
    final AudioItem item;

    Radio257481$15(Radio257481 radio, AudioItem audioItem) {
        this.radio = radio;
item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url; other errors are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
radio.lastFailedStreamUri = url;
        }
    }
}
