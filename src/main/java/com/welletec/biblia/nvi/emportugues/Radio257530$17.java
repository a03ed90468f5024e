/*
 * Opens the track info dialog for one item without looked-up details: only the item's title and
 * description are filled in, the other fields are left empty, and dialog 3 is replaced by dialog
 * 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257530$17 implements Runnable
{
    final Radio257530 outer;
    final AudioItem item;

    Radio257530$17(Radio257530 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here the UI is refreshed before the fields are set and showingTrackInfo becomes true.
        outer.updatePlaybackUi();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
