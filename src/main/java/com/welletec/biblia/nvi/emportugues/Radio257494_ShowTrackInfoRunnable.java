/*
 * Runs on the Radio257494 activity to close progress dialog 3, forget the pending lookup and
 * refresh the playback controls, then fill the track-info fields with only the item's title and
 * description, reset the scroll and open dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * Gives the same dialog as a null Radio257494_TrackInfoReadyCallback result: only the title and description
 * come from the item.
 */
final class Radio257494_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;

	Radio257494_ShowTrackInfoRunnable(Radio257494 radio257494, AudioItem item) {
		radio = radio257494;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
		radio.syncPlaybackUi();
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

	final Radio257494 radio;
}
