package com.welletec.biblia.nvi.emportugues;

final class Radio257547$15 implements StreamInfoTask.LoadListener {
    final AudioItem item;
    final Radio257547 radio;
    
    Radio257547$15(Radio257547 radio257547, AudioItem audioItem) {
        radio = radio257547;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        radio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastFailedStreamUri. Any other code is dropped and nothing
        // is recorded.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
            radio.lastFailedStreamUri = url;
        }
    }
}
