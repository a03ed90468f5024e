package com.welletec.biblia.nvi.emportugues;

/**
 * Callback that shows the track info dialog for an audio item once its track info is available.
 */
final class TrackInfoUpdater implements TrackInfoCallback {

	/** The audio item. */
	private final AudioItem item;

	/**
	 * @param item the audio item
	 */
	TrackInfoUpdater(Radio257543 anon, final AudioItem item) {
		this.outer=anon;
		this.item = item;
	}

	/**
	 * Fills the track info fields, empty where no track info was found, and shows the track info dialog.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The loading dialog is removed before the info dialog is shown.
		outer.removeDialog(3); // track info loading dialog
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;

		outer.trackInfoTitle = item.title;

		// Without track info, artist, album and year are cleared rather than keeping earlier
		// values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always empty on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.updatePlaybackUi();
		outer.showDialog(2); // track info dialog
	}
	private final Radio257543 outer;
}
