/*
 * Callback that fills the radio's track-info fields for one audio item and then shows dialog 2,
 * after removing dialog 3. Title and description always come from the item; artist, album and year
 * come from the track details, or are blank when none arrived.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257486$16 implements TrackInfoCallback {

    final Radio257486 radio;
    final AudioItem item;

    Radio257486$16(Radio257486 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set before refreshTrackInfoDisplay, so the display shows the new values.
        radio.refreshTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
