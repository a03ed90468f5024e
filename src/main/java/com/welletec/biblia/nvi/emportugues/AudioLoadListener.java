package com.welletec.biblia.nvi.emportugues;

final class AudioLoadListener implements StreamInfoTask.LoadListener {
    final Radio257552 radio;
    final AudioItem item;
    
    AudioLoadListener(Radio257552 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String htmlContent, int errorCode) {
        // Only error codes -3 and -1 keep the HTML body on the radio. Other errors drop it.
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = htmlContent;
    }
}
