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
  public final void onLoaded(StreamMetadata parameterMetadata)
  {
    this.outer.showTrackInfo(this.item, parameterMetadata);
  }

  @Override
  public final void onError(String parameterString, int parameterInt) {
    // Only codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
    if ((-3 == parameterInt) || (-1 == parameterInt)) {
      this.outer.lastBadHtml = parameterString;
    }
  }
}
