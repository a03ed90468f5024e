/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using
 * Radio257460 as the context.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257460$18 implements Runnable {
    final Radio257460 radio;
    
    Radio257460$18(Radio257460 radio257460)
    {
        super();
        radio = radio257460;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
