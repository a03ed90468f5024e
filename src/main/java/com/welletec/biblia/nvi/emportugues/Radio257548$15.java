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
    if (code == -3 || code == -1)
      this.radio.lastFailedStreamUri = url; 
  }
}
