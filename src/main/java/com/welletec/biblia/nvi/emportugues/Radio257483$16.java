package com.welletec.biblia.nvi.emportugues;

/**
 * Resets the track info, then fills it from the lookup result, or with blanks when info is null,
 * before showing dialog 2.
 */
final class Radio257483$16
implements TrackInfoCallback
{
    /*synthetic*/ final Radio257483 this$0;
    /*synthetic*/ final AudioItem val$item;
    
    Radio257483$16(final Radio257483 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.this$0.removeDialog(3);
        // The reset comes first so values from a previous item cannot leak through.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // This is set before the refresh so the refresh sees track info as showing.
        this.this$0.trackInfoShowing = true;
        this.this$0.updateNowPlaying();
        this.this$0.showDialog(2);
    }
}
