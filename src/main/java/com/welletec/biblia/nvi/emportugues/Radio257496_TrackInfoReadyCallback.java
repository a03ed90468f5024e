/*
 * Applies a finished track-info lookup to Radio257496. It closes progress dialog 3, forgets the
 * pending task and item, fills the dialog texts from the item and TrackInfo, updates the playback
 * UI and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257496_TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio257496 owner;
	final AudioItem item;

	Radio257496_TrackInfoReadyCallback(Radio257496 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Every trackInfo field is assigned before showDialog(2) runs.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		// Null info empties artist, album and year rather than keeping the previous track's
		// values.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll resets to 0 so new info always opens at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.updatePlaybackUi();
		owner.showDialog(2);
	}
}
