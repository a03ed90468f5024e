/*
 * Handles a finished track-info lookup for one audio item. It closes dialog 3, clears the pending
 * task and item, and fills the track fields from the result, or with blanks when the result is
 * null. It then refreshes the now-playing view and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257541$16
    implements TrackInfoCallback
{

    final Radio257541 radio;
    final AudioItem item;

    Radio257541$16(Radio257541 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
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
        // These fields are always reset for this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updateNowPlaying();
        radio.showDialog(2);
    }
}
