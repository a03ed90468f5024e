/*
 * Callback that copies a track-info lookup result into the activity's track-info fields, clears
 * the pending lookup, refreshes the now-playing UI and replaces dialog 3 with dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257549$16 implements TrackInfoCallback {
	final Radio257549 activity;
	final AudioItem audioItem;

Radio257549$16(Radio257549 radio257549InfoActivity, AudioItem currentAudioItem) {
	this.activity = radio257549InfoActivity;
	this.audioItem = currentAudioItem;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	activity.removeDialog(3);
	activity.pendingTask = null;
	activity.pendingItem = null;
	// Title and description always come from the captured audio item, never from the lookup
	// result.
	activity.trackInfoTitle = audioItem.title;
	if (trackInfo != null) {
		activity.trackInfoArtist = trackInfo.artist;
		activity.trackInfoAlbum = trackInfo.album;
		activity.trackInfoYear = trackInfo.year;
	} else {
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
	}
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = audioItem.description;
	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	activity.updateNowPlayingUi();
	activity.showDialog(2);
}
}
