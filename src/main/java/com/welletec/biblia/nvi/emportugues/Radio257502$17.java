/*
 * Shows the track-info dialog for an item using only its title and description, with the artist,
 * album, year and shoutcast fields blank. It also clears the pending task and item and refreshes
 * progress before filling the fields.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257502$17 implements Runnable {
    final /* synthetic */ AudioItem item;

    Radio257502$17(Radio257502 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio257502 radio;

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.updateProgress();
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
