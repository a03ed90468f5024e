/*
 * Fallback that opens the info view for one audio item with only its title and description,
 * blanking artist, album, year and shoutcast after dropping dialog 3 and the pending request.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257477$17 implements Runnable {
    final Radio257477 radio;
    final com.welletec.biblia.nvi.emportugues.AudioItem item;

    Radio257477$17(Radio257477 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        // Here syncPlayerUi runs before the info fields and showingTrackInfo are set, the reverse
        // of the track-info callback's order.
        this.radio.syncPlayerUi();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
