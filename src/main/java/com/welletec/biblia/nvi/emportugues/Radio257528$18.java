package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257528$18 implements Runnable {
   final Radio257528 this$0;

   Radio257528$18(Radio257528 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG. Dialog 3 closes first.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
