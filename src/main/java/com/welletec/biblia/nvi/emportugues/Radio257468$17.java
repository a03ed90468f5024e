/*
 * Runnable that fills the radio's track-info fields from the item alone, leaving artist, album,
 * year and the shoutcast text blank, then swaps dialog 3 for dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257468$17 implements Runnable {
	final Radio257468 radio;
	final AudioItem item;

	Radio257468$17(Radio257468 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		// Unlike the callback version, now-playing is refreshed before the fields are set.
		radio.updateNowPlaying();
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
