/*
 * Runnable that opens dialog 2 for one item with only its title and description after closing
 * dialog 3 and dropping the pending lookup.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257540$17
    implements Runnable
{

    Radio257540$17(Radio257540 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        // Here the UI is refreshed before the fields are filled, while the callback version
        // refreshes after filling them.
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

    final Radio257540 radio;
    final AudioItem item;
}
