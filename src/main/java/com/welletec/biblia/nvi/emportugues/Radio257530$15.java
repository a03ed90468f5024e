package com.welletec.biblia.nvi.emportugues;

/**
 * Receives the stream metadata result for one item.
 */
final class Radio257530$15 implements StreamInfoTask.LoadListener
{
    final Radio257530 outer;
    final AudioItem item;
    Radio257530$15(Radio257530 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata)
    {
        outer.showTrackInfo(item, streammetadata);
    }

    /**
     * Other error codes leave lastFailedStreamUri as it was, so it keeps the URL from the last -3 or -1
     * error.
     */
    @Override
    public final void onError(String url, int code)
    {
        // The URL is only kept for error codes -3 and -1
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
        {
            outer.lastFailedStreamUri = url;
        }
    }
}
