/*
 * Receives looked-up track details for one audio item and shows them. It closes dialog 3, resets
 * the outer object's track info, fills title and description from the item and artist, album and
 * year from trackInfo, then refreshes the playback UI and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257530$16 implements TrackInfoCallback
{
    final Radio257530 outer;
    final AudioItem item;
    Radio257530$16(Radio257530 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year.
        if (trackInfo != null)
        {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        } else
        {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.updatePlaybackUi();
        outer.showDialog(2);
    }
}
