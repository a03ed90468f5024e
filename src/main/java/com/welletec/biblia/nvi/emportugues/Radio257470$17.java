/*
 * Fills the trackInfo fields of Radio257470 from the AudioItem alone, with artist, album, year and
 * shoutcast blank, and shows dialog 2. Unlike Radio257470$16, it refreshes the playback UI before
 * setting the fields.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257470$17
implements Runnable
{

    final Radio257470 radio;

    final AudioItem item;

    Radio257470$17(Radio257470 r, AudioItem audioitem)
    {
        radio = r;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingItem = null;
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
