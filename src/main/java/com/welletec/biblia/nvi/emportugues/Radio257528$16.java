/*
 * Callback for track info about one AudioItem: closes dialog 3, clears the radio's pending task
 * and item, fills its track info fields from the item and the result, refreshes the now-playing
 * UI, then opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257528$16 implements TrackInfoCallback {
   final Radio257528 radio;
   final AudioItem item;

   Radio257528$16(Radio257528 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.pendingTask = null;
      this.radio.pendingItem = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null result yields empty strings, so the dialog shows blanks and never nulls.
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.updateNowPlayingUi();
      this.radio.showDialog(2);
   }
}
