package com.welletec.biblia.nvi.emportugues;

/**
 * Passes stream metadata to the radio for display and keeps some error messages.
 */
final class Radio257490$15
  implements StreamInfoTask.LoadListener
{
  final Radio257490 radio;
  final AudioItem item;

  Radio257490$15(Radio257490 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    this.radio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 store the URL in lastFailedStreamUri. Any other code is ignored.
    if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) || (code == StreamInfoTask.ERROR_NO_PAGE))
      this.radio.lastFailedStreamUri = url;
  }
}
