/*
 * Callback that, once track metadata arrives, clears the activity's pending lookup task and item,
 * fills its track-info fields from the playlist item and the metadata, refreshes the now-playing
 * view and then shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257471$16 implements TrackInfoCallback {
    final Radio257471 radio;
    final AudioItem item;

    Radio257471$16(Radio257471 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        // These come from the playlist item, not from the track metadata.
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog; artist, album and year are overwritten with empty
        // strings so no values from an earlier track remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // No data - blank it out.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updateNowPlayingUi();
        radio.showDialog(2);
    }
}
