/*
 * Fills the radio screen's track-info fields from a lookup result for one audio item, then closes
 * dialog 3 and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
    final Radio257527 radio;
    final AudioItem item;
    
    TrackInfoDialogCallback(Radio257527 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // All the track-info fields are set before updateNowPlaying and showDialog run.
        radio.updateNowPlaying();
        radio.showDialog(2);
    }
}
