/*
 * Listener for a stream metadata lookup for one audio item: a result is shown on the activity, and
 * some errors record the failing URL there.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257540$15
    implements StreamInfoTask.LoadListener
{

    Radio257540$15(Radio257540 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata)
    {
        // The item captured when the listener was made is passed along.
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the URL. Other errors are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
        {
            radio.lastFailedStreamUri = url;
        }
    }

    final Radio257540 radio;
    final AudioItem item;
}
