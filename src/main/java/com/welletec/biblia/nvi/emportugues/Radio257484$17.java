/*
 * Runnable that shows dialog 2 with only the item's title and description after clearing the
 * lookup state. It differs from the callback path in that updatePlaybackUi runs before
 * showingTrackInfo is set to true.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257484$17 implements Runnable {
	final Radio257484 radio;
	final AudioItem item;
    Radio257484$17(Radio257484 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = ""; //$NON-NLS-1$
		radio.trackInfoAlbum = ""; //$NON-NLS-1$
		radio.trackInfoYear = ""; //$NON-NLS-1$
		radio.trackInfoShoutcast = ""; //$NON-NLS-1$
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
