package com.welletec.biblia.nvi.emportugues;

final class Radio257468$17 implements Runnable {
	final Radio257468 radio;
	final AudioItem item;

	Radio257468$17(Radio257468 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This sets the same fields as a null info in $16, but refreshNowPlaying runs before they
		// are set.
		radio.removeDialog(3);
		Radio257468.clearTrackInfo(radio);
		Radio257468.refreshNowPlaying(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio257468.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
