/*
 * Callback run when track info for one item arrives. It removes dialog 3, clears the activity's
 * pending load, and fills the track-info fields from the item and the result, leaving artist,
 * album and year blank when the result is null. It then resets the scroll position, refreshes the
 * now-playing UI and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257546$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio257546 activity;

    Radio257546$16(Radio257546 radio257546, AudioItem audioItem) {
        this.activity = radio257546;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.loadTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.updateNowPlayingUi();
        this.activity.showDialog(2);
    }
}
