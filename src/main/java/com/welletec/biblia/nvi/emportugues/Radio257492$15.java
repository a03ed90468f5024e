package com.welletec.biblia.nvi.emportugues;

final class Radio257492$15
  implements StreamInfoTask.LoadListener
{
  final Radio257492 outer;
  final AudioItem item;

  Radio257492$15(Radio257492 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 keep the URL in lastFailedStreamUri; every other code is ignored.
    if ((StreamInfoTask.ERROR_NOT_STATISTICS == code) || (StreamInfoTask.ERROR_NO_PAGE == code)) {
      this.outer.lastFailedStreamUri = url;
    }
  }
}
