package com.welletec.biblia.nvi.emportugues;

final class Radio257541$15
    implements StreamInfoTask.LoadListener
{

    final Radio257541 radio;
    final AudioItem item;

    Radio257541$15(Radio257541 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata)
    {
        radio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the URL in lastFailedStreamUri; all other error codes are ignored.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
            radio.lastFailedStreamUri = url;
    }
}
