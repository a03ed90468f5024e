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
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. All other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
