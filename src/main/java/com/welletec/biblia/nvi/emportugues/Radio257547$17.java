package com.welletec.biblia.nvi.emportugues;

final class Radio257547$17 implements Runnable {
    final AudioItem val$item;
    final Radio257547 this$0;
    
    Radio257547$17(Radio257547 radio257547, AudioItem audioItem) {
        this$0 = radio257547;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.updatePlaybackUi();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // All fields are filled before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
