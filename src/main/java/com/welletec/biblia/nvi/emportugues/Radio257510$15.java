package com.welletec.biblia.nvi.emportugues;

final class Radio257510$15 implements StreamInfoTask.LoadListener
{
  final Radio257510 radio;
  final AudioItem item;

  Radio257510$15(Radio257510 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    radio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the stream URL in lastFailedStreamUri. Other codes are ignored.
    if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) || (code == StreamInfoTask.ERROR_NO_PAGE))
      radio.lastFailedStreamUri = url;
  }
}
