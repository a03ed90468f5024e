/*
 * Receives track metadata for an AudioItem. It clears the pending request and the waiting dialog,
 * and fills the trackInfo fields of Radio257473. It then refreshes the now-playing view and opens
 * the track info dialog.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257473$16 implements TrackInfoCallback {
	final Radio257473 radio;
	final AudioItem item;
	Radio257473$16(Radio257473 ra, AudioItem itm) {
		radio = ra;
		item = itm;
	}
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// 3 is the waiting dialog
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfo = null;
		radio.trackInfoTitle = item.title;
		// With a null result, artist, album and year stay blank, while title and description still
		// come from the item.
		if (result != null ) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updateNowPlaying();
		// 2 is the track info dialog
		radio.showDialog(2);
	}
}
