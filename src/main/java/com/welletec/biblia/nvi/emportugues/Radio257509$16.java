/*
 * Callback bound to one activity and item. It removes dialog 3 and clears the activity's current
 * task and pending item. It then fills the trackInfo fields from the result, or with empty strings
 * when the result is null, and resets the scroll to 0. Finally it refreshes the playback UI and
 * shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257509$16 implements TrackInfoCallback {

    final Radio257509 radio;
    final AudioItem item;

    Radio257509$16(Radio257509 audioactivity, AudioItem audioitem) {
        radio = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
