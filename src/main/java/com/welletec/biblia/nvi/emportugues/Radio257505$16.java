/*
 * Callback for a track-info lookup: it closes dialog 3 and clears the pending task, fills the
 * radio's track-info fields from the item and the result, then updates the controls and shows
 * dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257505$16 implements TrackInfoCallback {

	final Radio257505 radio;

	final AudioItem item;

	Radio257505$16(Radio257505 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result gives empty strings rather than null for artist, album and year.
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
		// The controls are updated after showingTrackInfo is set, so they reflect the info view.
		radio.updateControls();
		radio.showDialog(2);
	}
}
