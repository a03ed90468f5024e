/*
 * Closes dialog 3 on the given Radio257531 activity, clears its pending task and item, refreshes
 * its playback controls, then fills its track-info fields from the AudioItem alone and opens
 * dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * Shows the item's own title and description without a lookup. Artist, album, year and Shoutcast
 * are blanked so nothing from a previous track remains.
 */
final class Radio257531_ShowTrackInfoRunnable implements Runnable {
    Radio257531_ShowTrackInfoRunnable(Radio257531 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is shown while track info is requested, dialog 2 displays it
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.updatePlaybackUi();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = activity.trackInfoAlbum =
                activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Zero opens the new text at its top rather than at a scroll position kept from an earlier
        // dialog.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Radio257531 activity;
    private final AudioItem item;
}
