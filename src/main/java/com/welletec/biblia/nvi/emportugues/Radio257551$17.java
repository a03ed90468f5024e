/*
 * Runnable that opens the track-info dialog for one item without lookup data: it closes dialog 3,
 * clears the pending lookup and fills only title and description, leaving the other fields empty.
 */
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
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        // Unlike the lookup callback, this refreshes the UI before showingTrackInfo is set to
        // true.
        activity.updatePlaybackUi();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
