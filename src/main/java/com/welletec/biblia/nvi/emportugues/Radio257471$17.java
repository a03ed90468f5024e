/*
 * Runnable that ends a track lookup without metadata: it clears the pending lookup, fills the
 * track-info fields from the playlist item with artist, album and year empty, and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257471$17 implements Runnable {
    final Radio257471 radio;
    final AudioItem item;

    Radio257471$17(Radio257471 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        // Unlike the metadata callback, this refreshes the now-playing view before the fields are
        // set.
        radio.updateNowPlayingUi();
        // These come from the playlist item, not from the track metadata.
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
