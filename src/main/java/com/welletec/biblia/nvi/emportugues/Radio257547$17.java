/*
 * Runnable that opens dialog 2 for an item without looked-up details: it removes dialog 3, clears
 * the fields and fills only the title and description from the item.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257547$17 implements Runnable {
    final AudioItem item;
    final Radio257547 radio;
    
    Radio257547$17(Radio257547 radio257547, AudioItem audioItem) {
        radio = radio257547;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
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
