package com.welletec.biblia.nvi.emportugues;

final class Radio257551$17 implements Runnable {
    final Radio257551 activity;
    final AudioItem item;
    
    Radio257551$17(Radio257551 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This path fills only the item's title and description and leaves every other field
        // blank.
        activity.removeDialog(3);
        Radio257551.resetTrackInfo(activity);
        Radio257551.updateTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio257551.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
