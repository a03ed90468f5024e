/*
 * Forwards StreamInfoTask results to a Radio257543 instance. A successful load shows the metadata
 * for the audio item given at construction, and two error codes record the failing stream URL on
 * that instance.
 */
package com.welletec.biblia.nvi.emportugues;

final class StreamLoadListener implements StreamInfoTask.LoadListener {

    final AudioItem item;

    final Radio257543 outer;

    StreamLoadListener(Radio257543 anon, AudioItem audioItem) {
        this.outer = anon;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // The item shown is the one captured at construction, not one looked up again at callback
        // time.
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_NOT_STATISTICS and ERROR_NO_PAGE keep the URL in lastFailedStreamUri. All
        // other errors are ignored.
        if (errorCode == StreamInfoTask.ERROR_NOT_STATISTICS
                || errorCode == StreamInfoTask.ERROR_NO_PAGE) {
            this.outer.lastFailedStreamUri = url;
        }
    }
}
