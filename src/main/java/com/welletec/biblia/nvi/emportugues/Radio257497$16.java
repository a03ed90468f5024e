/*
 * Receives a track-info lookup for one AudioItem, clears the radio's pending lookup, fills its
 * track-info fields from the result or blanks them when the result is null, and then refreshes the
 * now-playing view and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257497$16 implements TrackInfoCallback {
    final Radio257497 radio;
    final AudioItem item;

    Radio257497$16(Radio257497 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Title and description always come from the item, never from trackInfo, and the shoutcast
        // field is always cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updateNowPlayingUi();
        radio.showDialog(2);
    }
}
