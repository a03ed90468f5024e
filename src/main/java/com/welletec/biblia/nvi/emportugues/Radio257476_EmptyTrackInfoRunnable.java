/*
 * Shows the track info dialog for an item without fetched metadata. It closes dialog 3, clears the
 * pending task and item, and refreshes the playback UI. It then takes the title and description
 * from the item, blanks the other fields, resets the scroll position and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257476_EmptyTrackInfoRunnable implements Runnable {
    final Radio257476 radio;
    final AudioItem item;

    Radio257476_EmptyTrackInfoRunnable(Radio257476 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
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
