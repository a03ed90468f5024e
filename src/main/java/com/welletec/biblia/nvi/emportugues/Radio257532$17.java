package com.welletec.biblia.nvi.emportugues;

final class ShowTrackInfoTask implements Runnable {
	final Radio257532 activity;
	final AudioItem item;

	ShowTrackInfoTask(Radio257532 radio257532, AudioItem audioItem) {
		this.activity = radio257532;
		this.item = audioItem;
	}

	@Override
	public void run() {
		// show track info
		this.activity.removeDialog(3);

		// Restored straight after saving, before the UI update below.
		Radio257532.saveListPosition(this.activity);
		Radio257532.restoreListPosition(this.activity);

		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Radio257532.updatePlaybackUi(this.activity);

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
