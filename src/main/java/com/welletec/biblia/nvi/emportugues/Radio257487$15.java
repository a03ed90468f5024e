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
        // Passes the item captured at creation along with the metadata.
        radio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only result codes -3 and -1 replace lastHtml. Other codes leave the previous value in
        // place.
        if (i == -3 || i == -1)
        {
            radio.lastHtml = s;
        }
    }

    final Radio257487 radio;
    final AudioItem item;
}
