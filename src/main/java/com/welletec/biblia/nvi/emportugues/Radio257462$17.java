/*
 * A runnable that opens the track-info display for an item with no looked-up details. It clears
 * the pending task, fills in the title and description from the item and blanks the other fields.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257462$17 implements Runnable {
    final Radio257462 radio;
    final AudioItem item;

    Radio257462$17(Radio257462 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        // The now-playing UI is refreshed here before the fields are filled, unlike in the
        // TrackInfoCallback path.
        radio.updateNowPlayingUi();

        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
