/*
 * Fills a Radio257537's track-info fields when a track lookup for the given item finishes, then
 * refreshes the now-playing view and swaps dialog 3 for dialog 2. Clearing trackInfoTask and
 * pendingTrackInfoItem marks the lookup as done and resets the scroll position to the top.
 */
package com.welletec.biblia.nvi.emportugues;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    private final Radio257537 radio;
    private final AudioItem item;

    ShowTrackInfoCallback(Radio257537 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty; title and description always come
        // from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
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
