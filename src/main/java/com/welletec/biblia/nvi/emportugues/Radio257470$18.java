/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257470$18
implements Runnable
{

    final Radio257470 radio;

    Radio257470$18(Radio257470 r)
    {
        radio = r;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
