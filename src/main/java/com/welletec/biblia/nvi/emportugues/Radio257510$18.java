package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257510$18
  implements Runnable
{
  final Radio257510 radio;

  Radio257510$18(Radio257510 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
