/*
 * Runnable for one AudioItem that clears the pending track-info lookup and opens dialog 2 with
 * only the item's title and description, leaving the other track-info fields empty.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257498$17 implements Runnable
{
	final Radio257498 radio;
	final AudioItem item;

	Radio257498$17(Radio257498 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		// syncPlayerUi runs here before showingTrackInfo becomes true.
		radio.syncPlayerUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
