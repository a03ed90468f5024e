/*
 * Receives track info for one AudioItem, closes dialog 3, fills the track info fields of
 * Radio257489 from the result, or with blanks when it is null, and then shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257489$16 implements TrackInfoCallback {
    final Radio257489 radio;
    final AudioItem item;

    Radio257489$16(Radio257489 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        // The state is reset before the fields are set, so the values assigned below are what
        // the dialog shows.
        radio.infoTask = null;
        radio.pendingInfoItem = null;
        radio.trackInfoTitle = item.title;

        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Always cleared here, whatever the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        // Runs after infoTask and pendingInfoItem are cleared, so the progress UI sees no lookup
        // in flight.
        radio.updateProgressUi();
        radio.showDialog(2);
    }
}
