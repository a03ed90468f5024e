/*
 * Handles a track-info reply for one AudioItem. It removes dialog 3, clears the pending task and
 * item on Radio257470, fills its trackInfo fields, refreshes the playback UI, then shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257470$16
implements TrackInfoCallback
{

    final Radio257470 radio;

    final AudioItem item;

    Radio257470$16(Radio257470 r, AudioItem audioitem)
    {
        radio = r;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank and the
        // item's own title and description.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
