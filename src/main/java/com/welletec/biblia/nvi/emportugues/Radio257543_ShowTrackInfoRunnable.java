/*
 * Used when an item's details are unavailable. run clears the outer object's pending lookup (task
 * and item), refreshes its playback UI, fills the track-info fields with the item's title and
 * description only, and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * A runnable that shows the track info dialog for an audio item without any loaded track info.
 */
final class Radio257543_ShowTrackInfoRunnable implements Runnable {

	/** The audio item. */
	private final AudioItem item;
	private final Radio257543 outer;
	/**
	 * @param item the audio item
	 */
	Radio257543_ShowTrackInfoRunnable(Radio257543 anon, final AudioItem item) {
		this.outer=anon;
		this.item = item;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		// The loading dialog goes first, then the info dialog opens with only the item's title and
		// description.
		outer.removeDialog(3); // track info loading dialog
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.updatePlaybackUi();
		outer.trackInfoTitle = item.title;
		// Cleared so that values from an earlier track are never shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Zero makes the new dialog open scrolled to the top, not where an earlier dialog was
		// left.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2); // track info dialog
	}
}
