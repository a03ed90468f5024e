/*
 * Listener bound to one radio and item: loaded stream metadata is passed to the radio's
 * showTrackInfo for that item, and the failing URL is kept in lastFailedStreamUri for two error
 * codes.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257506$15
  implements StreamInfoTask.LoadListener
{
  final Radio257506 radio;
  final AudioItem item;

  Radio257506$15(Radio257506 radio, AudioItem item)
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
    // Only codes -3 and -1 keep the URL; any other code is ignored.
    if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) || (code == StreamInfoTask.ERROR_NO_PAGE))
      this.radio.lastFailedStreamUri = url;
  }
}
