package com.welletec.biblia.nvi.emportugues;

final class Radio257546$17 implements Runnable {
    final AudioItem item;
    final Radio257546 activity;

    Radio257546$17(Radio257546 radio257546, AudioItem audioItem) {
        this.activity = radio257546;
        this.item = audioItem;
    }

    /**
     * Fallback that shows only the item's title and description. Unlike the callback, it calls
     * updateNowPlayingUi before the fields are assigned.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.loadTask = null;
        this.activity.pendingItem = null;
        this.activity.updateNowPlayingUi();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
