/*
 * Receives track info for one audio item, closes dialog 3, clears the pending lookup, fills the
 * radio's track-info fields from the item and the result, refreshes playback state, then opens
 * dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257504$16 implements TrackInfoCallback {
    final Radio257504 radio;
    final AudioItem item;

    Radio257504$16(Radio257504 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updatePlaybackState();
        radio.showDialog(2);
    }
}
