/*
 * Shows dialog 2 for one AudioItem with only its title and description, after closing dialog 3 and
 * clearing the pending lookup.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257489$17 implements Runnable {
    final Radio257489 radio;
    final AudioItem item;

    Radio257489$17(Radio257489 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.infoTask = null;
        radio.pendingInfoItem = null;

        // Unlike the track info callback, this refreshes the progress UI before the text fields
        // are filled.
        radio.updateProgressUi();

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
