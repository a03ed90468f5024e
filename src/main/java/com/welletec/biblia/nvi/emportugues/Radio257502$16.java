/*
 * Handles a track-info result for one item. It clears the radio's pending task and item, fills the
 * track-info fields from the item and the returned TrackInfo, resets the scroll position,
 * refreshes progress and then shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257502$16 implements TrackInfoCallback {
    final /* synthetic */ AudioItem item;

    Radio257502$16(Radio257502 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio257502 radio;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.updateProgress();
        this.radio.showDialog(2);
    }
}
