package com.welletec.biblia.nvi.emportugues;

final class Radio257528$16 implements TrackInfoCallback {
   final Radio257528 this$0;
   final AudioItem val$audioItem;

   Radio257528$16(Radio257528 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.pendingTask = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      // A null trackInfo leaves artist, album and year empty, so only the item's title and
      // description are shown.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Always cleared, whatever trackInfo holds.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.updateNowPlayingUi();
      this.this$0.showDialog(2);
   }
}
