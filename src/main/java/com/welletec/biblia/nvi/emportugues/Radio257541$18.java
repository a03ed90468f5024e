/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving every
 * track field unchanged.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257541$18
    implements Runnable
{

    final Radio257541 radio;

    Radio257541$18(Radio257541 radio)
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
