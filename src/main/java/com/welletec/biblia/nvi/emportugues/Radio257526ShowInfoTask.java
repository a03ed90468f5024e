/*
 * Closes dialog 3, clears the radio's pending track-info request, fills the track fields from the
 * item alone and shows dialog 2 with the scroll position reset.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257526ShowInfoTask implements Runnable {
	final Radio257526 radio;
	final AudioItem item;

	Radio257526ShowInfoTask(Radio257526 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.updatePlaybackUi();
		radio.trackTitle = item.title;
		// Artist, album, year and Shoutcast are set to empty so that values left from an earlier
		// track are not shown.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
