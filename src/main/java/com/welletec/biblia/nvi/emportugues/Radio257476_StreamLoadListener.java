/*
 * Receives a StreamInfoTask result for one item: loaded metadata is passed with that item to
 * radio.showTrackInfo, and on a matching error the failed url is kept on radio.
 */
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
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastFailedStreamUri. Other errors are dropped.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {              
            radio.lastFailedStreamUri = url;
        }
    }
}
