/*
 * Runs when no track details can be shown for an item. It drops the loading dialog and the pending
 * lookup (both the task and the item), blanks every detail field except the title and description,
 * and opens dialog 2 with showingTrackInfo set.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * Same as ShowTrackInfoCallback without loaded info: artist, album and year are always blank. Here
 * updateNowPlaying runs before the fields are filled.
 */
final class Radio257537_ShowTrackInfoRunnable implements Runnable {
    private final Radio257537 radio;
    private final AudioItem item;

    Radio257537_ShowTrackInfoRunnable(Radio257537 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.updateNowPlaying();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset is reset so the new dialog starts at its top rather than where an
        // earlier dialog was left.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
