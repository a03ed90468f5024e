package com.welletec.biblia.nvi.emportugues;

final class Radio257476_StreamLoadListener implements StreamInfoTask.LoadListener {
    final Radio257476 radio;
    final AudioItem item;   

    Radio257476_StreamLoadListener(Radio257476 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadataList) {
        radio.showTrackInfo(this.item, metadataList);       
    }

    @Override
    public final void onError(String message, int errorId) {
        // Only error ids -3 and -1 keep their message in lastFailedStreamUri. Other errors are dropped.
        if (errorId == -3 || errorId == -1) {              
            radio.lastFailedStreamUri = message;
        }
    }
}
