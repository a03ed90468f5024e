/*
 * Handles a track info result for an AudioItem: dismisses dialog 3, clears the owner's pending
 * task and item, fills the owner's track info fields from the item and the result, then shows
 * dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257542$16 implements TrackInfoCallback {

	final Radio257542 owner;

	final AudioItem item;

	Radio257542$16(final Radio257542 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			// A null result blanks these fields so no values from a previous track remain.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The scroll position is reset only after every field is assigned.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.updateNowPlaying();
		this.owner.showDialog(2);
	}
}
