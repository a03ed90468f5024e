/*
 * Shows dialog 2 for one audio item with only its title and description, leaving artist, album,
 * year and the Shoutcast field empty.
 */
package com.welletec.biblia.nvi.emportugues;

final class TrackInfoFallbackRunnable implements java.lang.Runnable
{
    final Radio257527 radio;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Radio257527 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrack = null;
        // Here updateNowPlaying runs before the track-info fields are filled in, unlike the path
        // taken when a lookup result arrives.
        radio.updateNowPlaying();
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
