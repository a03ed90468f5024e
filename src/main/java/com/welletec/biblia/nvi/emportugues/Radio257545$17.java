/*
 * Shows the track-info dialog for an item when there is no lookup result. It clears the in-flight
 * request, fills only the title and description from the item and blanks every other field.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257545$17 implements Runnable
{
    final Radio257545 radio;
    final AudioItem item;
    
    Radio257545$17(final Radio257545 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackItem = null;
        // Here the UI refreshes before the fields are set, whereas the TrackInfoCallback path
        // refreshes after setting them.
        this.radio.refreshPlaybackUi();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
