package com.welletec.biblia.nvi.emportugues;

/**
 * Passes loaded metadata on to the radio screen; on certain errors it keeps the stream's URL
 * there.
 */
final class MetadataLoadListener implements StreamInfoTask.LoadListener
{
    final Radio257527 radio;
    final AudioItem item;
    
    MetadataLoadListener(Radio257527 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(StreamMetadata metadata)
    {
        radio.openTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(java.lang.String url, int code)
    {
        // Only ERROR_NOT_STATISTICS and ERROR_NO_PAGE keep the URL; any other code is ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
        {
            radio.lastFailedStreamUri = url;
        }
    }
}
