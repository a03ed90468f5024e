package com.welletec.biblia.nvi.emportugues;

/**
 * Track-info callback that dismisses dialog 3, clears the pending lookup fields, copies the result
 * and the item's title and description into the radio's trackInfo fields, and then refreshes the
 * playback UI and shows dialog 2.
 */
final class Radio257484$16 implements TrackInfoCallback {
	final Radio257484 radio;
	final AudioItem item;
	Radio257484$16(Radio257484 radio, AudioItem item) {
		this.radio = radio; 
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so the dialog still shows
		// the item's title and description.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = ""; //$NON-NLS-1$
			radio.trackInfoAlbum = ""; //$NON-NLS-1$
			radio.trackInfoYear = ""; //$NON-NLS-1$
		}
		radio.trackInfoShoutcast = ""; //$NON-NLS-1$
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// Set before updatePlaybackUi, so the refresh already sees the track info as showing.
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
