/*
 * Runnable for a failed lookup: it closes the progress dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257506$18
  implements Runnable
{
  final Radio257506 radio;

  Radio257506$18(Radio257506 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio257506.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
