package com.welletec.biblia.nvi.emportugues;

final class Radio257466$17 implements Runnable {
    final Radio257466 radio;
    final AudioItem item;

    Radio257466$17(Radio257466 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This is the same flow as when track info arrives, but with no info to show. Here
        // updateNowPlaying runs before the fields are filled, not after.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;
        this.radio.updateNowPlaying();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
