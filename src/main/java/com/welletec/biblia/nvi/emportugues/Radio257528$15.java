/*
 * Listener for stream info about one AudioItem: success passes the metadata to the radio's
 * showTrackInfo, and an error stores the failing URL only for two codes.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257528$15 implements StreamInfoTask.LoadListener {
   final Radio257528 radio;
   final AudioItem item;

   Radio257528$15(Radio257528 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamMetadata result) {
      this.radio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 keep the URL. Other codes are ignored.
      if(code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
         this.radio.lastFailedStreamUri = url;
      }

   }
}
