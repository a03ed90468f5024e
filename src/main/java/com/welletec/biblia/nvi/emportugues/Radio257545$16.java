/*
 * Completes a track-info request on the radio object. It clears the in-flight task and item, fills
 * the title, artist, album, year and description fields, resets the scroll, refreshes the playback
 * UI and then shows the info dialog.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257545$16 implements TrackInfoCallback
{
    final Radio257545 radio;
    final AudioItem item;
    
    Radio257545$16(final Radio257545 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.refreshPlaybackUi();
        this.radio.showDialog(2);
    }
}
