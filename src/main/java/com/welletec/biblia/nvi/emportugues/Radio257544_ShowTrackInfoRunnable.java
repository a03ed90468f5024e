/*
 * Opens the track-info dialog for an item whose details could not be fetched. run removes dialog
 * 3, clears owner.trackInfoTask and owner.pendingTrack, blanks artist, album, year and shoutcast,
 * keeps the item's title and description, resets the scroll and shows dialog 2 with
 * showingTrackInfo set.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257544_ShowTrackInfoRunnable implements Runnable
{   final Radio257544 owner;
    final AudioItem item;

    Radio257544_ShowTrackInfoRunnable(
        Radio257544 owner,
        AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same display as Radio257544_TrackInfoReadyCallback but with no fetched details. Here
        // syncPlaybackUi runs before the fields are filled in.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.syncPlaybackUi();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
