package com.welletec.biblia.nvi.emportugues;

/**
 * Fills the same fields as TrackInfoReadyCallback with null info, but calls setSleepTimer before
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
		owner.setInfoSocial();
		owner.setSleepTimer();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setEnclosures();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
