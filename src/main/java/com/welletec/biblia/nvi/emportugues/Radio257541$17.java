/*
 * Shows track info for one item without any lookup result. It closes dialog 3, clears the pending
 * task and refreshes now-playing before filling in the fields. It takes the title and description
 * from the item, blanks the rest and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257541$17
    implements Runnable
{

    final Radio257541 radio;
    final AudioItem item;

    Radio257541$17(Radio257541 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.updateNowPlaying();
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
