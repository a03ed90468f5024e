/*
 * Runs on the Radio257493 object to close dialog 3 and show a long toast saying track info could
 * not be fetched.
 */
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
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
