/*
 * Callback that copies a TrackInfo result into the activity's track-info fields, using empty
 * strings when the result is null, then refreshes the playback UI, sets the showing flag and opens
 * dialog 2 after closing dialog 3.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257532$16 implements TrackInfoCallback {
	final Radio257532 activity;
	final AudioItem item;

	Radio257532$16(Radio257532 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		
		// The list position is saved before the UI refresh and restored only after it, around
		// updatePlaybackUi.
		this.activity.saveListPosition();

		this.activity.trackInfoTitle = this.item.title;
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updatePlaybackUi();

		this.activity.showingTrackInfo = true;
		
		this.activity.restoreListPosition();

		this.activity.showDialog(2);
	}
}
