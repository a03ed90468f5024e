/*
 * Runnable that closes dialog 3 and clears the pending task and item. It then shows dialog 2 with
 * the captured item's title and description and every other track-info field blank.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257491$17 implements Runnable {
    final Radio257491 radio;
    final AudioItem item;

    Radio257491$17(Radio257491 radio,
                   AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.updateNowPlaying();
        radio.trackInfoTitle = item.title;
        // These are cleared so no values from an earlier item stay visible.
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
