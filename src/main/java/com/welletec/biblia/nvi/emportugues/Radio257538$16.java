/*
 * Callback for a track-info lookup on one AudioItem. It closes dialog 3 and clears the outer
 * pendingTask and pendingItem. It then fills the outer trackInfo fields from the item and from any
 * returned TrackInfo, refreshes now-playing and opens dialog 2 scrolled to the top.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257538$16 implements TrackInfoCallback {

    final Radio257538 outer;
    final AudioItem item;

    Radio257538$16(Radio257538 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            // With no TrackInfo, the fields are blanked so the dialog does not show values from an
            // earlier track.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Fields are filled before showDialog, so the dialog is built from current values.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateNowPlaying();
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
