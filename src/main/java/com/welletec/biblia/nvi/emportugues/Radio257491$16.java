/*
 * Handles a track-info result for the captured item. It closes dialog 3, clears the radio's
 * pending task and item, fills its track-info fields from the item and the result, and then shows
 * dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257491$16 implements TrackInfoCallback {
    final Radio257491 radio;
    final AudioItem item;

    Radio257491$16(Radio257491 radio,
                   AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so only the title and description,
        // both taken from the item, have content.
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
        radio.updateNowPlaying();
        radio.showDialog(2);
    }
}
