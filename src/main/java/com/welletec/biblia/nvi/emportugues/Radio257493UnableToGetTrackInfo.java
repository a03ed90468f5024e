package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257493UnableToGetTrackInfo
  implements Runnable
{
  final Radio257493 radio;

  Radio257493UnableToGetTrackInfo(Radio257493 radio)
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
