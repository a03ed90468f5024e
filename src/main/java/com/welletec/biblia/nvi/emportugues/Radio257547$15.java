package com.welletec.biblia.nvi.emportugues;

final class Radio257547$15 implements StreamInfoTask.LoadListener {
    final AudioItem val$item;
    final Radio257547 this$0;
    
    Radio257547$15(Radio257547 radio257547, AudioItem audioItem) {
        this$0 = radio257547;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        this$0.showTrackInfo(val$item, streamMetadata);
    }

    @Override
    public final void onError(String s, int errorCode) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Any other code is dropped and nothing
        // is recorded.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
