/*
 * Shows the track info dialog without lookup data: title and description come from the captured
 * item, and every other detail field is blanked.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257460$17 implements Runnable {
    final Radio257460 radio;
    final com.welletec.biblia.nvi.emportugues.AudioItem item;
    
    Radio257460$17(Radio257460 radio257460, com.welletec.biblia.nvi.emportugues.AudioItem audioitem)
    {
        super();
        radio = radio257460;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        // Here the playback UI refreshes before showingTrackInfo is set, whereas the
        // TrackInfoCallback path refreshes after.
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
