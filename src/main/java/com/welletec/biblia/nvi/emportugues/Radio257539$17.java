/*
 * Shows dialog 2 for one item without any looked-up details: it removes dialog 3 and clears the
 * pending task.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257539$17 implements Runnable {
    final Radio257539 radio;
    final AudioItem item;

    Radio257539$17(Radio257539 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingMetadataTask = null;
        radio.pendingTrack = null;
        radio.updateNowPlaying();
        radio.trackInfoTitle = item.title;
        // With no result available, artist, album, year and shoutcast fields are blanked, while
        // title and description still come from the item.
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
