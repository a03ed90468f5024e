package com.welletec.biblia.nvi.emportugues;

/**
 * Passes stream metadata to the radio and keeps the url only for codes -3 and -1.
 */
final class Radio257474$15
  implements StreamInfoTask.LoadListener
{
  final Radio257474 radio;
  final AudioItem item;

  Radio257474$15(Radio257474 radio, AudioItem item)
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
    // Other codes are ignored and leave the previous url in place.
    if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) || (code == StreamInfoTask.ERROR_NO_PAGE)) {
      radio.lastFailedStreamUri = url;
    }
  }
}
