package com.welletec.biblia.nvi.emportugues;

final class Radio257471$15 implements StreamInfoTask.LoadListener {
    final Radio257471 radio;
    final AudioItem item;

    Radio257471$15(Radio257471 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result) {
        // Hand the discovered track metadata to the activity.
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url on the activity. Every other code is
        // ignored.
        switch (code) {
            case StreamInfoTask.ERROR_NOT_STATISTICS:
                radio.lastFailedStreamUri = url; break;
            case StreamInfoTask.ERROR_NO_PAGE:
                radio.lastFailedStreamUri = url; break;
        }
    }
}
