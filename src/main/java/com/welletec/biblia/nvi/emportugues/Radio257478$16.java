/*
 * Handles a track-info result for one audio item. It closes dialog 3, clears the pending load, and
 * fills the activity's track-info fields from the item and the result, blanking artist, album and
 * year when the result is null. It then refreshes the UI and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257478$16 implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingLoadTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = audioItem.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}

	final Radio257478 radio;
	final AudioItem audioItem;

	Radio257478$16(Radio257478 radio, AudioItem item) {
		this.radio = radio;
		audioItem = item;
	}
}
