package com.welletec.biblia.nvi.emportugues;

/**
 * Fills the track-info fields from loaded metadata and shows dialog 2.
 */
final class Radio257507$16 implements TrackInfoCallback
{
    final Radio257507 this$0;
    final AudioItem val$track;

    Radio257507$16( Radio257507 radio, AudioItem track )
    {
        this$0 = radio;
        val$track = track;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        // The finished lookup is dropped first, and the scroll is reset before the dialog opens.
        this.this$0.removeDialog( 3 );
        this.this$0.trackInfoTaskRef = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        if ( trackInfo != null )
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Fields are cleared when there is no track info, so values from a previous track are
            // not shown.
            this.this$0.trackInfoArtist = ""; //$NON-NLS-1$
            this.this$0.trackInfoAlbum = ""; //$NON-NLS-1$
            this.this$0.trackInfoYear = ""; //$NON-NLS-1$
        }
        this.this$0.trackInfoShoutcast = ""; //$NON-NLS-1$
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.updateProgressDisplay();
        this.this$0.showDialog( 2 );
    }
}
