/*
 * Takes a track-info result for one audio item and passes it to the radio screen. It closes dialog
 * 3, clears the pending task and item, and fills the info fields. Artist, album and year come from
 * the result, or are blank when the result is null. It then refreshes the playback UI and opens
 * dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class TrackInfoLoadedHandler implements TrackInfoCallback {
	
	final Radio257535 radio;
	final AudioItem audioItem;

	TrackInfoLoadedHandler(Radio257535 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.pendingTask = null;
		this.radio.pendingItem = null;
		this.radio.infoTitle = this.audioItem.title;
		if (trackInfo != null) {
			this.radio.infoArtist = trackInfo.artist;
			this.radio.infoAlbum = trackInfo.album;
			this.radio.infoYear = trackInfo.year;
		} else {
			this.radio.infoArtist = "";
			this.radio.infoAlbum = "";
			this.radio.infoYear = "";
		}
		this.radio.infoShoutcast = "";
		this.radio.infoDescription = this.audioItem.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		// Here the playback UI is refreshed after the info fields are set, whereas
		// ShowTrackDialogTask refreshes it before setting them.
		this.radio.updatePlaybackUi();
		this.radio.showDialog(2);
	}
}
