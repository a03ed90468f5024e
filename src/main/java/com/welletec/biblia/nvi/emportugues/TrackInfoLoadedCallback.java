/*
 * Receives the result of a track-info request and shows it. It closes the waiting dialog, clears
 * the activity's pending task and item, and fills the activity's track-info fields from the audio
 * item and the returned info. It then refreshes the playback UI and opens the info dialog. A null
 * result leaves artist, album and year as empty strings.
 */
package com.welletec.biblia.nvi.emportugues;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Radio257531 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is shown while track info is requested, dialog 2 displays it
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position resets, so each new info dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.updatePlaybackUi();
        activity.showDialog(2);
    }

    private final Radio257531 activity;
    private final AudioItem item;
}
