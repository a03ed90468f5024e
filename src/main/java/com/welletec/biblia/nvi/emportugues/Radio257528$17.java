package com.welletec.biblia.nvi.emportugues;

final class Radio257528$17 implements Runnable {
   final Radio257528 this$0;
   final AudioItem val$audioItem;

   Radio257528$17(Radio257528 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.pendingTask = null;
      this.this$0.pendingItem = null;
      this.this$0.updateNowPlayingUi();
      // Gives the same fields as a null trackInfo in the listener. Here updateNowPlayingUi runs
      // before the fields are filled, not after.
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
