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
		Radio257543.prepareTrackInfo(outer);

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
		Radio257543.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Radio257543.updateButtons(outer);
		outer.showDialog(2); // track info dialog
	}
	private final Radio257543 outer;
}
