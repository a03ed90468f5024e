/*
 * Once track info arrives, clears Radio257460's pending lookup state, fills its track-info fields
 * from the captured item and the result, marks track info as showing, and opens dialog 2 after
 * removing dialog 3.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257460$16 implements TrackInfoCallback {
    final Radio257460 radio;
    
    Radio257460$16(Radio257460 radio257460, AudioItem audioitem)
    {
        super();
        radio = radio257460;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no values from an earlier lookup remain.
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

    final com.welletec.biblia.nvi.emportugues.AudioItem item;
}
