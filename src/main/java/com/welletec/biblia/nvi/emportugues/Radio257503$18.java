/*
 * Closes dialog 3 on the given Radio257503, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

// Inner class
final class Radio257503$18 implements Runnable
{
    /**
     * Also serves as the toast's Context.
     */
    final Radio257503 radio;

    @Override
    public final void run()
    {
      radio.removeDialog(3);
      // Dialog 3 is dismissed before the toast.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio257503$18(Radio257503 radio)
    {
      this.radio = radio;
    }
}
