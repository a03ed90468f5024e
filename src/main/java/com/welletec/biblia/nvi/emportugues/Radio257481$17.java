/*
 * A runnable that dismisses dialog 3, clears the pending task and fills the track-info fields from
 * the audio item alone, with artist, album, year and shoutcast empty. It then refreshes the view
 * and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257481$17 implements Runnable {

    final Radio257481 radio;
    final AudioItem item;
    Radio257481$17(Radio257481 radio,
                   AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
radio.removeDialog(3);
radio.trackInfoTask = null;
radio.gettingTrackInfoItem = null;
radio.trackInfoScrollY = 0;
radio.trackInfoTitle = item.title;
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.updateNowPlayingUi();
radio.showingTrackInfo = true;
radio.showDialog(2);
    }
}
