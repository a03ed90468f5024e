/*
 * Callback that clears the pending track-info request and fills the radio's track-info fields. It
 * copies the item's title and description and the result's artist, album and year, then refreshes
 * now-playing and swaps dialog 3 for dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257468$16 implements TrackInfoCallback {
	final Radio257468 radio;
	final AudioItem item;

	Radio257468$16(Radio257468 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description; 
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updateNowPlaying();
		radio.showDialog(2);
	}
}
