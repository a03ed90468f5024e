/*
 * Runnable that ends a track lookup with no info. It clears the pending task and dialog 3, then
 * opens dialog 2 with only the item's title and description.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257487$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.updateProgress();
        radio.trackTitle = item.title;
        // Blanking these fields keeps values from an earlier track out of dialog 2.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio257487 radio;
    final AudioItem item;

    Radio257487$17(Radio257487 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
