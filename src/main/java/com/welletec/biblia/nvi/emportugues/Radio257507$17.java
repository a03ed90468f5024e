package com.welletec.biblia.nvi.emportugues;

/**
 * Shows dialog 2 with only the title and description of val$track; all other fields are blank.
 */
final class Radio257507$17 implements Runnable
{
    final Radio257507 this$0;
    final AudioItem val$track;

    Radio257507$17( Radio257507 radio, AudioItem track )
    {
        this$0 = radio;
        val$track = track;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog( 3 );
        this.this$0.trackInfoTaskRef = null;
        this.this$0.trackInfoItem = null;
        // The controls are updated before the fields here, unlike in Radio257507$16.
        this.this$0.updateProgressDisplay();
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = ""; //$NON-NLS-1$
        this.this$0.trackInfoAlbum = ""; //$NON-NLS-1$
        this.this$0.trackInfoYear = ""; //$NON-NLS-1$
        this.this$0.trackInfoShoutcast = ""; //$NON-NLS-1$
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog( 2 );
    }
}
