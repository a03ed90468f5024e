package com.welletec.biblia.nvi.emportugues;

final class Radio257528$17 implements Runnable {
   final Radio257528 radio;
   final AudioItem item;

   Radio257528$17(Radio257528 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.pendingTask = null;
      this.radio.pendingItem = null;
      this.radio.updateNowPlayingUi();
      // Gives the same fields as a null trackInfo in the listener. Here updateNowPlayingUi runs
      // before the fields are filled, not after.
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
