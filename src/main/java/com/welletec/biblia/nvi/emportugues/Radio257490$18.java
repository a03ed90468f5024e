/*
 * When run, removes the waiting-for-track-info dialog and shows a long toast saying track info
 * could not be fetched.
 */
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
    this.radio.removeDialog(Radio257490.AudioDialogIds.WAITING_TRACK_INFO);
    // Closes dialog 3 and reports the failure.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
