/*
 * Clears a pending track-info request on the radio and opens dialog 2 with only the item's own
 * title and description. Dialog 3 is removed first, the artist, album, year and shoutcast fields
 * are blanked, and the scroll position returns to the top.
 */
package com.welletec.biblia.nvi.emportugues;

final class ResetTrackRunnable implements java.lang.Runnable {
    final Radio257552 radio;
    final AudioItem item;
    
    ResetTrackRunnable(Radio257552 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.refreshPlaybackUi();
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
