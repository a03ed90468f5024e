/*
 * Handles a track-info result for one item: closes dialog 3, clears the pending request, copies
 * artist, album and year into the radio's fields, refreshes the playback UI and shows dialog 2.
 */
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
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
