/*
 * Listener for one StreamInfoTask, bound to the item it was created for. On success it shows that
 * item's track info on the radio screen; on matching error codes it records the failed URL on the
 * activity.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257487$15
    implements StreamInfoTask.LoadListener
{

    Radio257487$15(Radio257487 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata)
    {
        radio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only result codes -3 and -1 replace lastFailedStreamUri. Other codes leave the previous value in
        // place.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
        {
            radio.lastFailedStreamUri = url;
        }
    }

    /**
     * Both fields are fixed at construction, so each listener always reports for its own item.
     */
    final Radio257487 radio;
    final AudioItem item;
}
