/*
 * Listener bound to one activity and one audio item. When stream metadata loads, it passes the
 * metadata and the item to the activity's showTrackInfo. When a lookup fails, it may record the
 * failed URL on the activity.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257509$15 implements StreamInfoTask.LoadListener {

    final Radio257509 radio;
    final AudioItem item;

    Radio257509$15(Radio257509 audioactivity, AudioItem audioitem) {
        radio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        radio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastFailedStreamUri; all other failures are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            radio.lastFailedStreamUri = url;
        }
    }
}
