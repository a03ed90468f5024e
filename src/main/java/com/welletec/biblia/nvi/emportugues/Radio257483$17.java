/*
 * Shows track info for an item when there is no lookup result: it closes dialog 3, clears the
 * pending task, takes title and description from the item, blanks the other fields and shows
 * dialog 2; updateNowPlaying runs before the fields are set.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257483$17
implements Runnable
{
    final Radio257483 radio;
    final AudioItem item;
    
    Radio257483$17(final Radio257483 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.updateNowPlaying();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
