/*
 * Runnable that opens the track-info dialog without lookup results. It closes dialog 3 and clears
 * the pending lookup, then keeps the item's title and description and blanks artist, album, year
 * and shoutcast before refreshing now-playing and showing dialog 2 at scroll 0.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257538$17
    implements Runnable
{

    final Radio257538 outer;
    final AudioItem item;

    Radio257538$17(Radio257538 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateNowPlaying();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
