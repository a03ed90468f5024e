/*
 * Callback that fills the activity's track-info fields from a TrackInfo result and the audio item,
 * then shows dialog 2 in place of dialog 3.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257547$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio257547 radio;
    
    Radio257547$16(Radio257547 radio257547, AudioItem audioItem) {
        radio = radio257547;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();

		radio.trackInfoTitle = item.title;
		
        // A null result still opens the dialog, with artist, album and year as empty strings;
        // title and description always come from the item.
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
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
