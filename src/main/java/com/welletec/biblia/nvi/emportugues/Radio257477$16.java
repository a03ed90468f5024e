/*
 * Callback that copies a track info result for one audio item into the radio screen's info fields,
 * clears the pending request, refreshes the player UI and opens dialog 2 after removing dialog 3.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257477$16 implements TrackInfoCallback {
    final Radio257477 radio;
    final com.welletec.biblia.nvi.emportugues.AudioItem item;

    Radio257477$16(Radio257477 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the info view; artist, album and year become empty strings,
        // while title and description always come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is blanked in both branches, so no earlier stream's text survives.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.syncPlayerUi();
        this.radio.showDialog(2);
    }
}
