/*
 * Receives the tags read for one audio item and displays them. onTrackInfo closes the loading
 * dialog, forgets the pending lookup, copies artist, album and year from the TrackInfo (or blanks
 * them when it is null), keeps the item's own title and description, then refreshes the playback
 * UI and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257544_TrackInfoReadyCallback implements TrackInfoCallback
{   final Radio257544 owner;
    final AudioItem item;

    Radio257544_TrackInfoReadyCallback(
        Radio257544 owner,
        AudioItem item)
    {   this.owner = owner;
        this.item = item;
    }

    // Overrides TrackInfoCallback
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year empty instead of null.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // A freshly shown dialog starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Here syncPlaybackUi runs after all the fields are set, just before the dialog opens.
        owner.syncPlaybackUi();
        owner.showDialog(2);
    }
}
