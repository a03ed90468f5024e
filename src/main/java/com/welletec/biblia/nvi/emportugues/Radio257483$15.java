package com.welletec.biblia.nvi.emportugues;

/**
 * Lookup listener for one item: on success it shows that item's track info.
 */
final class Radio257483$15
implements StreamInfoTask.LoadListener
{
    /*synthetic*/ final Radio257483 this$0;
    /*synthetic*/ final AudioItem val$item;
    
    Radio257483$15(final Radio257483 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }
    
    @Override
    public final void onError(final String body, final int httpStatus) {
        // Only error statuses -3 and -1 keep the response body; other errors are ignored.
        if (httpStatus == -3 || httpStatus == -1) {
            this.this$0.lastBadHtml = body;
        }
    }
}
