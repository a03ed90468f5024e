/*
 * Fills radio's track info fields from a TrackInfo result and opens dialog 2, after closing dialog
 * 3 and clearing the pending task and item. The title and description always come from the item,
 * and shoutcast is always blank.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257476_TrackInfoCallback implements TrackInfoCallback {
    final Radio257476 radio;
    final AudioItem item;

    Radio257476_TrackInfoCallback(Radio257476 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title; 
        // A null result leaves artist, album and year as empty strings rather than null.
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
        // The UI is refreshed only after every field is set, whereas the empty-info runnable
        // refreshes first.
        radio.refreshPlaybackUi();
        radio.showDialog(2);
    }
}
