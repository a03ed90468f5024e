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
     * access$5400 before the fields are assigned.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio257546.access$5200(this.activity);
        Radio257546.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio257546.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
