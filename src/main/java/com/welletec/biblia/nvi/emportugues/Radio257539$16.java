/*
 * Handles a track-info result for one item: it clears the pending metadata task and track, fills
 * the track-info fields and shows dialog 2 after removing dialog 3.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257539$16 implements TrackInfoCallback {
    final Radio257539 radio;
    final AudioItem item;

    Radio257539$16(Radio257539 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo serviceResult) {
        radio.removeDialog(3);
        radio.pendingMetadataTask = null;
        radio.pendingTrack = null;
        // Title and description always come from the item; artist, album and year come from the
        // result, or are blank when it is null.
        radio.trackInfoTitle = item.title;
        if (serviceResult != null) {
            radio.trackInfoArtist = serviceResult.artist;
            radio.trackInfoAlbum = serviceResult.album;
            radio.trackInfoYear = serviceResult.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset so the info view opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updateNowPlaying();
        radio.showDialog(2);
    }
}
