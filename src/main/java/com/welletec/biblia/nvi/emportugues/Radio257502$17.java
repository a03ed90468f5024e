package com.welletec.biblia.nvi.emportugues;

/**
 * This shows dialog 2 for an item using only its own title and description, with every looked-up
 * field blank.
 */
final class Radio257502$17 implements Runnable {
    final /* synthetic */ AudioItem val$item;

    Radio257502$17(Radio257502 radio257502, AudioItem audioItem) {
        this.radio = radio257502;
        this.val$item = audioItem;
    }

    final Radio257502 radio;

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.updateProgress();
        this.radio.trackInfoTitle = this.val$item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
