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
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        activity.removeDialog(3);
        // Leftover values from an earlier track are cleared first, then refilled from the item.
        Radio257551.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are left blank. Title and description always
        // come from the item.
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
        Radio257551.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Radio257551.updateTrackInfoState(activity);
        activity.showDialog(2);
    }
}
