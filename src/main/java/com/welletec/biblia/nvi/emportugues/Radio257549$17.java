/*
 * Runnable that clears the pending lookup, removes dialog 3 and opens dialog 2 with track info
 * built only from the captured audio item.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257549$17 implements Runnable {
	final Radio257549 activity;
	final AudioItem audioItem;

Radio257549$17(Radio257549 radio257549InfoActivity, AudioItem currentAudioItem) {
	this.activity = radio257549InfoActivity;
	this.audioItem = currentAudioItem;
}

@Override
public final void run() {
	activity.removeDialog(3);
	activity.pendingTask = null;
	activity.pendingItem = null;
	// Here the now-playing UI is refreshed before the track-info fields are filled, the reverse of
	// the track-info callback's order.
	activity.updateNowPlayingUi();
	activity.trackInfoTitle = audioItem.title;
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = audioItem.description;
	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	activity.showDialog(2);
}
}
