/*
 * Callback that fills Radio257466's track-info fields for the AudioItem it was built with and
 * opens dialog 2, after removing dialog 3 and clearing the pending lookup fields.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257466$16 implements TrackInfoCallback {
    final Radio257466 radio;
    final AudioItem item;

    Radio257466$16(Radio257466 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog; artist, album and year become empty strings, so no
        // values from an earlier track remain.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.updateNowPlaying();
        this.radio.showDialog(2);
    }
}
