package com.welletec.biblia.nvi.emportugues;

// Inner class
final class Radio257503$15 implements StreamInfoTask.LoadListener
{
    final Radio257503 radio;
    final AudioItem item;

    @Override
    public final void onLoaded(StreamMetadata metadata)
    {
      radio.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
      // Only codes -3 and -1 store the URL; any other code leaves lastFailedStreamUri unchanged.
      if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) || (code == StreamInfoTask.ERROR_NO_PAGE))
        radio.lastFailedStreamUri = url;
    }

    Radio257503$15(Radio257503 radio, AudioItem item)
    {
      this.radio = radio;
      this.item = item;
    }
}
