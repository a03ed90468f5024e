/*
 * A callback that, once track info arrives, dismisses dialog 3 and clears the pending task and
 * item. It fills the radio's track-info fields from the result and the item, then refreshes the
 * now-playing view and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257481$16 implements TrackInfoCallback {

    final Radio257481 radio;
    final AudioItem item;

    Radio257481$16(Radio257481 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
radio.removeDialog(3);
radio.trackInfoTask = null;
radio.gettingTrackInfoItem = null;
radio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings rather than null.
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
radio.updateNowPlayingUi();
radio.showingTrackInfo = true;
radio.trackInfoScrollY = 0;
radio.showDialog(2);
    }
}
