package com.welletec.biblia.nvi.emportugues;

final class Radio257528$15 implements StreamInfoTask.LoadListener {
   final Radio257528 this$0;
   final AudioItem val$audioItem;

   Radio257528$15(Radio257528 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$audioItem = item;
   }

   @Override
   public final void onLoaded(StreamMetadata result) {
      // Hands the result on together with the item this fetch was started for.
      this.this$0.showTrackInfo(this.val$audioItem, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned html. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
