package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257490$18
  implements Runnable
{
  final Radio257490 radio;

  Radio257490$18(Radio257490 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Closes dialog 3 and reports the failure. Here 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
