/*
 * Handles one stream-info lookup for the captured item: a result goes to radio.showTrackInfo, and
 * an ERROR_NOT_STATISTICS or ERROR_NO_PAGE code stores the url in radio.lastFailedStreamUri.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257548$15 implements StreamInfoTask.LoadListener {
  final Radio257548 radio;
  final AudioItem item;
  
  Radio257548$15(Radio257548 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(StreamMetadata metadata) {
    this.radio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int code) {
    if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
      this.radio.lastFailedStreamUri = url; 
  }
}
