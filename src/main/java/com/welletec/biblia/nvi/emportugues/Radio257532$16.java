package com.welletec.biblia.nvi.emportugues;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Radio257532 activity;
	final AudioItem item;

	TrackInfoReceiver(Radio257532 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		
		// The list position is saved before the UI update and restored after it, so the update
		// does not lose it.
		Radio257532.saveListPosition(this.activity);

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
		Radio257532.updatePlaybackUi(this.activity);

		this.activity.showingTrackInfo = true;
		
		Radio257532.restoreListPosition(this.activity);

		this.activity.showDialog(2);
	}
}
