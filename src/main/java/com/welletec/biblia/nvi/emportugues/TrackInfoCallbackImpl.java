/*
 * Callback that, when track info arrives, closes dialog 3, clears the pending request, and fills
 * the radio's fields from the item's title and description plus the TrackInfo's artist, album and
 * year before showing dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Radio257533 radio;
	final AudioItem item;

    TrackInfoCallbackImpl(Radio257533 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, showing blank artist, album and year fields.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
