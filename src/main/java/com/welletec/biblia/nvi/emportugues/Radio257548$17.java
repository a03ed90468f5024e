/*
 * Fills the same track-info fields as Radio257548$16 but without a lookup result, so artist, album
 * and year stay empty. The progress display is refreshed before the fields are set, not after.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257548$17 implements Runnable {
  final Radio257548 radio;
  
  final AudioItem item;
  
  Radio257548$17(Radio257548 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null;
    this.radio.pendingItem = null;
    this.radio.updateProgressDisplay();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
