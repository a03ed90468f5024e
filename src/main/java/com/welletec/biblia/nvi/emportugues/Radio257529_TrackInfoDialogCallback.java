/*
 * Finishes a track-info lookup for Radio257529. It clears infoTask and pendingItem and copies the
 * item's title and description, plus any TrackInfo tags, into the activity's dialog fields. It
 * then refreshes the now-playing display and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257529_TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio257529 radio;
	final AudioItem item;

    Radio257529_TrackInfoDialogCallback(Radio257529 radio, AudioItem item_) {
        this.radio = radio;
		this.item = item_;
	}

	@Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info still opens the dialog, with artist, album and year set to empty strings;
        // dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
		if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
		} else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
		}
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
		// The scroll resets to 0 so each new result opens at the top of the dialog.
		radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
		radio.updateNowPlaying();
        radio.showDialog(2);
	}
}
