/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257486$18
    implements Runnable
{

    Radio257486$18(Radio257486 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio257486 radio;
}
