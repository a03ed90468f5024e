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
    public final void onError(String s, int errorCode) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Any other code is dropped and nothing
        // is recorded.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = s;
        }
    }
}
