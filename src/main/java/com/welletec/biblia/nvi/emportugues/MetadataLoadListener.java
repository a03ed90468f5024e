package com.welletec.biblia.nvi.emportugues;

/**
 * Passes loaded metadata on to the radio screen; on certain errors it keeps the returned HTML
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
    public final void onError(java.lang.String html, int code)
    {
        // Only error codes -3 and -1 keep the HTML; any other code is ignored.
        if (code == -3 || code == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}
