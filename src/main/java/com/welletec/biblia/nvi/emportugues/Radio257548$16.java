/*
 * Handles a track-info result for the captured item. It closes dialog 3, clears the pending task
 * and item, and fills the radio's track-info fields, taking artist, album and year from info or
 * using empty strings when info is null. It then resets the scroll, marks the info as showing, and
 * opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257548$16 implements TrackInfoCallback {
  final Radio257548 radio;
  
  final AudioItem item;
  
  Radio257548$16(Radio257548 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null;
    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    if (info != null) {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    } 
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.updateProgressDisplay();
    this.radio.showDialog(2);
  }
}
