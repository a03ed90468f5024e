/*
 * Fallback that shows dialog 2 for an AudioItem using only its title and description, with every
 * other track info field blanked, after dismissing dialog 3 and clearing the owner's pending task
 * and item.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257542$17 implements Runnable {

	final Radio257542 owner;

	final AudioItem item;

	Radio257542$17(final Radio257542 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		// Unlike Radio257542$16, updateNowPlaying runs here before the fields are filled.
		this.owner.updateNowPlaying();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
