/*
 * Closes the waiting dialog and clears the pending request. It then opens the track info dialog
 * with only the item's title and description, leaving artist, album, year and shoutcast blank.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257473$17 implements Runnable {
	final Radio257473 radio;
    final AudioItem item;
	Radio257473$17(Radio257473 ra, AudioItem itm) {
		radio = ra;
		item = itm;
	}
	public final void run() {
		// 3 is the waiting dialog
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfo = null;
		radio.updateNowPlaying();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// 2 is the track info dialog
		radio.showDialog(2);
	}
};
