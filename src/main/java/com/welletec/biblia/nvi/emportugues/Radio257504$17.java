/*
 * Opens dialog 2 for one audio item without any looked-up details: it closes dialog 3, clears the
 * pending lookup, and fills the track-info fields with only the item's title and description.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257504$17 implements Runnable {
    final Radio257504 radio;
    final AudioItem item;

    Radio257504$17(Radio257504 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfo = null;
        radio.updatePlaybackState();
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
