package com.welletec.biblia.nvi.emportugues;

/**
 * Shows stream metadata for the item once loaded.
 */
final class Radio257507$15 implements StreamInfoTask.LoadListener
{
    final Radio257507 radio;
    final AudioItem item;

    Radio257507$15( Radio257507 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onLoaded( StreamMetadata streamMetadata )
    {
        this.radio.showTrackInfo( this.item, streamMetadata );
    }

    @Override
	public final void onError( String url, int code )
    {
        // Only codes -3 and -1 keep the URL in lastFailedStreamUri; other failures are
        // ignored.
        if (( code == StreamInfoTask.ERROR_NOT_STATISTICS ) ||
             ( code == StreamInfoTask.ERROR_NO_PAGE ))
        {
            this.radio.lastFailedStreamUri = url;
        }
    }
}
