/*
 * Callback that ends a track-info lookup for one item: it closes dialog 3, clears the pending task
 * and item, fills the activity's track-info fields and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257540$16
    implements TrackInfoCallback
{

    Radio257540$16(Radio257540 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with empty artist, album and year and the item's own
        // title and description.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }

    final Radio257540 radio;
    final AudioItem item;
}
