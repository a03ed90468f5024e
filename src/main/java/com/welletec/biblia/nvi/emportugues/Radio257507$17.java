package com.welletec.biblia.nvi.emportugues;

/**
 * Shows dialog 2 with only the title and description of the item; all other fields are blank.
 */
final class Radio257507$17 implements Runnable
{
    final Radio257507 radio;
    final AudioItem item;

    Radio257507$17( Radio257507 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog( 3 );
        this.radio.trackInfoTaskRef = null;
        this.radio.trackInfoItem = null;
        // The controls are updated before the fields here, unlike in Radio257507$16.
        this.radio.updateProgressDisplay();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = ""; //$NON-NLS-1$
        this.radio.trackInfoAlbum = ""; //$NON-NLS-1$
        this.radio.trackInfoYear = ""; //$NON-NLS-1$
        this.radio.trackInfoShoutcast = ""; //$NON-NLS-1$
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog( 2 );
    }
}
