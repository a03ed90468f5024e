package com.welletec.biblia.nvi.emportugues;

final class Radio257509$17 implements Runnable {

    final Radio257509 radio;

    final AudioItem item;

    Radio257509$17(Radio257509 audioactivity, AudioItem audioitem) {
        radio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This is the same display path as the track-info callback with no info. Here
        // updatePlaybackUi runs before the trackInfo fields are filled.
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingItem = null;
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
