/*
 * Runnable that ends a pending track-info request on owner, refreshes the playback UI first, then
 * shows the track-info dialog built only from the item's title and description.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * Fills the same fields as Radio257496_TrackInfoReadyCallback with null info, but calls updatePlaybackUi before
 * filling them.
 */
final class ShowDefaultInfoTask implements Runnable {
	final Radio257496 owner;
	final AudioItem item;

	ShowDefaultInfoTask(Radio257496 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.updatePlaybackUi();

		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so nothing from an earlier track remains.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
