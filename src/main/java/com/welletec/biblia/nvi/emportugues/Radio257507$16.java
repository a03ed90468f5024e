/*
 * Receives the result of a track-info lookup for one item, closes dialog 3, copies the result and
 * the item's title and description into the radio's track-info fields and opens dialog 2. A null
 * result leaves artist, album and year as empty strings.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257507$16 implements TrackInfoCallback
{
    final Radio257507 radio;
    final AudioItem item;

    Radio257507$16( Radio257507 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        // The finished lookup is dropped first, and the scroll is reset before the dialog opens.
        this.radio.removeDialog( 3 );
        this.radio.trackInfoTaskRef = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if ( trackInfo != null )
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = ""; //$NON-NLS-1$
            this.radio.trackInfoAlbum = ""; //$NON-NLS-1$
            this.radio.trackInfoYear = ""; //$NON-NLS-1$
        }
        // Cleared on both branches, so a value left from an earlier lookup is not shown.
        this.radio.trackInfoShoutcast = ""; //$NON-NLS-1$
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.updateProgressDisplay();
        this.radio.showDialog( 2 );
    }
}
