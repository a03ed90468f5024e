/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257492$18
  implements Runnable
{
  final Radio257492 outer;

  Radio257492$18(Radio257492 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
