package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

// Inner class
final class Radio257503$18 implements Runnable
{
    final Radio257503 this$0;

    @Override
    public final void run()
    {
      this$0.removeDialog(3);
      // Dialog 3 is dismissed before the toast; a duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio257503$18(Radio257503 radio)
    {
      this.this$0 = radio;
    }
}
