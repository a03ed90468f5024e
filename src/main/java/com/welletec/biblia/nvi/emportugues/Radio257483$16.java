/*
 * Callback for a track info lookup for one item: it closes dialog 3, clears the pending task and
 * item, fills the radio's track info fields from the item and the result, refreshes now playing,
 * then shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257483$16
implements TrackInfoCallback
{
    final Radio257483 radio;
    final AudioItem item;
    
    Radio257483$16(final Radio257483 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else {
            // A null result sets artist, album and year to empty strings, so these three fields
            // are never null.
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.updateNowPlaying();
        this.radio.showDialog(2);
    }
}
