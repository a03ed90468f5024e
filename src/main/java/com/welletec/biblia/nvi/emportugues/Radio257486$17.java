/*
 * Runnable that shows dialog 2 for one audio item with only its title and description, leaving
 * artist, album, year and shoutcast blank; unlike Radio257486$16, it prepares the dialog before
 * filling the fields.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257486$17 implements Runnable {

    final Radio257486 radio;
    final AudioItem item;

    Radio257486$17(Radio257486 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
