package com.welletec.biblia.nvi.emportugues;

final class Radio257526ShowInfoTask implements Runnable {
	final Radio257526 radio;
	final AudioItem item;

	Radio257526ShowInfoTask(Radio257526 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.updateStreamMetadata();
		radio.forceHideControls();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
