/*
 * A callback that clears the radio's pending task and item and closes dialog id 3. It fills the
 * track-info fields from the item and, when given, the TrackInfo, then opens dialog id 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class TrackInfoReadyCallback implements TrackInfoCallback {

	final Radio257469 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio257469 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings, not null.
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
		radio.updatePlaybackState();
		radio.showDialog(2);
	}

}
