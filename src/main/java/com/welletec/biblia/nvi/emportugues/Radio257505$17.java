/*
 * Runnable that closes dialog 3, clears the pending track-info task and shows dialog 2 with only
 * the item's title and description, leaving all other fields empty.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257505$17 implements Runnable {

	final Radio257505 radio;

	final AudioItem item;

	Radio257505$17(Radio257505 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		// Here the controls update before showingTrackInfo is set to true.
		radio.updateControls();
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
