/*
 * Shows dialog 2 for one audio item with only its title and description, blanking the other track
 * fields, after closing dialog 3, clearing the pending load and refreshing the UI.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257478$17 implements Runnable {

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingLoadTask = null;
		radio.pendingTrackItem = null;
		radio.updatePlaybackUi();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio257478 radio;
	final AudioItem audioItem;

	Radio257478$17(Radio257478 radio, AudioItem item) {
		this.radio = radio;
		audioItem = item;
	}
}
