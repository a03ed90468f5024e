package com.welletec.biblia.nvi.emportugues;

final class Radio257486$15 implements StreamInfoTask.LoadListener {

    final Radio257486 radio;
    final AudioItem item;

    Radio257486$15(Radio257486 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        radio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the URL; other codes leave lastFailedStreamUri as it
        // was.
        if(code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
            radio.lastFailedStreamUri = url;
    }
}
