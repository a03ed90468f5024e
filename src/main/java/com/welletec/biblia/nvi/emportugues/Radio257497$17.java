/*
 * Ends a track-info lookup without a result: it clears the pending lookup state, shows the item's
 * own title and description with artist, album and year blanked, and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257497$17 implements Runnable {
    final Radio257497 radio;
    final AudioItem item;

    Radio257497$17(Radio257497 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        // Here the now-playing view is refreshed before the fields are set.
        radio.updateNowPlayingUi();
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
