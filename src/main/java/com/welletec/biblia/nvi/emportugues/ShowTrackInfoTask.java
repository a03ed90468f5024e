/*
 * Runnable that closes dialog 3, clears the radio's pending track-info request, and fills the
 * radio's track-info fields from the AudioItem alone, leaving artist, album, year and shoutcast
 * blank, before showing dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class ShowTrackInfoTask implements Runnable {
	final Radio257533 radio;
	final AudioItem item;

    ShowTrackInfoTask(Radio257533 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
