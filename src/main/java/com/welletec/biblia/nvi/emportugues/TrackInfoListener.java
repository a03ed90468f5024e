package com.welletec.biblia.nvi.emportugues;

/**
 * Takes the result of a track-info lookup for one item and fills the radio's track-info fields
 * from it. Before that it removes dialog 3 and clears the pending task and item, and it ends by
 * refreshing the playback UI and showing dialog 2.
 */
final class TrackInfoListener implements TrackInfoCallback {
    final Radio257552 radio;
    final AudioItem item;
    
    TrackInfoListener(Radio257552 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog; artist, album and year are blanked so that values
        // from an earlier track do not remain.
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
        radio.refreshPlaybackUi();
        radio.showDialog(2);
    }
}
