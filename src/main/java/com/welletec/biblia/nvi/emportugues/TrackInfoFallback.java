/*
 * Shows the track-info dialog for an item using only its title and description: it removes dialog
 * 3, clears the pending task and item, refreshes now-playing, fills the fields with empty metadata
 * and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class TrackInfoFallback implements Runnable {
    final Radio257529 radio;
	final AudioItem item;

    TrackInfoFallback(Radio257529 radio, AudioItem item_) {
        this.radio = radio;
		this.item = item_;
	}

	@Override
    public final void run() {
        // Same result as a null info in Radio257529_TrackInfoDialogCallback, except
        // updateNowPlaying runs before the fields are filled.
        radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.updateNowPlaying();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
		// Reset so the dialog opens scrolled to the top.
		radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
