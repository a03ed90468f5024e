/*
 * Fills the radio's track fields when track info arrives: it closes dialog 3, takes the title and
 * description from the item and the artist, album and year from the info, using empty strings when
 * the info is null, then refreshes and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

/** Dismisses the waiting dialog and shows the fetched track info. */
final class TrackInfoResultCallback implements TrackInfoCallback {
	final Radio257536 radio;
	final AudioItem item;

	TrackInfoResultCallback(Radio257536 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio257536.clearTrackState(radio);
		radio.trackTitle = item.title;
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio257536.refreshTrackFields(radio);
		radio.showingTrackInfo = true;
		Radio257536.refreshPlayerUi(radio);
		radio.showDialog(2);
	}
}
