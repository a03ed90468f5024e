/*
 * Callback for a finished track-info lookup for one item. It clears the pending task and removes
 * dialog 3, fills the activity's track fields from the item and from any returned info, resets the
 * scroll position, refreshes progress and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257487$16
    implements TrackInfoCallback
{

    Radio257487$16(Radio257487 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        // When the info is null, the artist, album and year are set to empty strings, so values
        // from an earlier track do not show in dialog 2.
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updateProgress();
        radio.showDialog(2);
    }

    final Radio257487 radio;
    final AudioItem item;
}
