package com.welletec.biblia.nvi.emportugues;

final class Radio257526TrackInfoCallback implements TrackInfoCallback {
	final Radio257526 radio;
	final AudioItem item;

	Radio257526TrackInfoCallback(Radio257526 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.updateStreamMetadata();
		// Title and description always come from the item; artist, album and year only from a
		// non-null trackInfo.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared, even when trackInfo is present.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields are set before this call and before the dialog is shown, so both show the new
		// values.
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.forceHideControls();
		radio.showDialog(2);
	}
}
