package com.welletec.biblia.nvi.emportugues;

/**
 * Fills the track fields from the item and the loaded info, then shows dialog 2.
 */
final class Radio257473$16 implements TrackInfoCallback {
	final Radio257473 radio;
	final AudioItem item;
	Radio257473$16(Radio257473 ra, AudioItem itm) {
		radio = ra;
		item = itm;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// 3 is the waiting dialog
		radio.removeDialog(3);
		Radio257473.access$5200(radio);
		radio.trackTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
		if (result != null ) {
			radio.trackArtist = result.artist;
			radio.trackAlbum = result.album;
			radio.trackYear = result.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio257473.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio257473.access$5400(radio);
		// 2 is the track info dialog
		radio.showDialog(2);
	}
}
