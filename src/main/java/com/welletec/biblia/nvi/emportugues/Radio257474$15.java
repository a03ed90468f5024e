package com.welletec.biblia.nvi.emportugues;

/**
 * Passes stream metadata to the radio and keeps the message only for codes -3 and -1.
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
    if ((code == -3) || (code == -1)) {
      radio.lastFailedStreamUri = url;
    }
  }
}
