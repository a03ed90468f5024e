/*
 * Callback that turns a finished track-info lookup into the track-info dialog for one item: it
 * closes dialog 3, fills the activity's track-info fields, refreshes the playback UI and opens
 * dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257551$16 implements TrackInfoCallback {
    final Radio257551 activity;
    final AudioItem item;
    
    Radio257551$16(Radio257551 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // The pending lookup is cleared first, then the fields are filled from the item.
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings;
        // title and description always come from the item, and the Shoutcast field is always
        // empty.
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
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.updatePlaybackUi();
        activity.showDialog(2);
    }
}
