package com.welletec.biblia.nvi.emportugues;

/**
 * Fallback when no lookup result exists: title and description come from the item, and the other
 * fields are blank.
 */
final class Radio257483$17
implements Runnable
{
    /*synthetic*/ final Radio257483 this$0;
    /*synthetic*/ final AudioItem val$item;
    
    Radio257483$17(final Radio257483 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        // Here the refresh runs before the fields are filled in.
        this.this$0.updateNowPlaying();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
