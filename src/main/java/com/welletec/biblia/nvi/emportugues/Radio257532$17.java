/*
 * Runnable that shows track info using only the item itself: artist, album, year and shoutcast are
 * blanked, title and description come from the item, and dialog 2 replaces dialog 3.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257532$17 implements Runnable {
	final Radio257532 activity;
	final AudioItem item;

	Radio257532$17(Radio257532 radio257532, AudioItem audioItem) {
		this.activity = radio257532;
		this.item = audioItem;
	}

	@Override
	public void run() {
		// show track info
		this.activity.removeDialog(3);

		// Unlike the callback path, the position is restored at once, before any field changes.
		this.activity.saveListPosition();
		this.activity.restoreListPosition();

		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updatePlaybackUi();

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
