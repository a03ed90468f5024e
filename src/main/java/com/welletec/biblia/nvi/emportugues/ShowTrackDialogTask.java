/*
 * Runnable that closes dialog 3 on the radio screen, clears the pending lookup, fills the
 * track-info fields from the audio item alone with artist, album, year and shoutcast blank, and
 * then opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class ShowTrackDialogTask implements Runnable {
	final Radio257535 radio;
	final AudioItem audioItem;

	ShowTrackDialogTask(Radio257535 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.pendingTask = null;
		this.radio.pendingItem = null;
		this.radio.updatePlaybackUi();
		this.radio.infoTitle = this.audioItem.title;
		this.radio.infoArtist = "";
		this.radio.infoAlbum = "";
		this.radio.infoYear = "";
		this.radio.infoShoutcast = "";
		this.radio.infoDescription = this.audioItem.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
