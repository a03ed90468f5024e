/*
 * Swaps the loading dialog for the track-info dialog when no details were fetched. It removes
 * dialog 3, resets the radio's track state and refreshes its player UI, then copies in only the
 * item's title and description before refreshTrackFields and showDialog(2).
 */
package com.welletec.biblia.nvi.emportugues;

/** Shows the track-info dialog with only the audio item's own title and description. */
final class Radio257536_ShowTrackInfoRunnable implements Runnable {
	final Radio257536 radio;
	final AudioItem item;

	Radio257536_ShowTrackInfoRunnable(Radio257536 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio257536.clearTrackState(radio);
		Radio257536.refreshPlayerUi(radio);
		radio.trackTitle = item.title;
		// These are blanked so a previous track's artist, album, year and shoutcast text do not
		// show under this item.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio257536.refreshTrackFields(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
