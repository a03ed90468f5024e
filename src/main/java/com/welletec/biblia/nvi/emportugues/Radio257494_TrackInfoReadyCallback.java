/*
 * Callback for a finished track-info lookup in Radio257494. It closes progress dialog 3, clears
 * the pending task and item, and fills every trackInfo field from the item and the optional
 * TrackInfo. It then resets the scroll, refreshes the controls and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257494_TrackInfoReadyCallback implements TrackInfoCallback {
	final AudioItem item;

	Radio257494_TrackInfoReadyCallback(Radio257494 radio257494, AudioItem item) {
		radio = radio257494;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year and the item's
		// own title and description.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast text is always emptied here, so that section of dialog 2 stays hidden for
		// tagged tracks.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.syncPlaybackUi();
		radio.showDialog(2);
	}

	final Radio257494 radio;
}
