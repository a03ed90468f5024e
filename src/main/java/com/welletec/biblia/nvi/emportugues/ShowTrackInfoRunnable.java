/*
 * A runnable that closes dialog id 3, clears the pending task and item, and opens dialog id 2. The
 * dialog shows only the item's title and description, with the other info fields blank.
 */
package com.welletec.biblia.nvi.emportugues;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio257469 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio257469 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.updatePlaybackState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Each new info display starts scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
