package com.welletec.biblia.nvi.emportugues;

final class Radio257545$17 implements Runnable
{
    final Radio257545 this$0;
    final AudioItem val$itemInfo;
    
    Radio257545$17(final Radio257545 radio257545, final AudioItem val$itemInfo) {
        this.this$0 = radio257545;
        this.val$itemInfo = val$itemInfo;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackItem = null;
        this.this$0.refreshPlaybackUi();
        this.this$0.trackInfoTitle = this.val$itemInfo.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$itemInfo.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
