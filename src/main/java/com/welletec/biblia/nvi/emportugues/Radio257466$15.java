package com.welletec.biblia.nvi.emportugues;

final class Radio257466$15 implements StreamInfoTask.LoadListener {
    final Radio257466 this$0;
    final AudioItem val$item;

    Radio257466$15(Radio257466 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
