/*
 * Removes dialog 3 and shows a long toast on the radio activity saying the track info could not be
 * fetched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257539$18 implements Runnable {
    final Radio257539 radio;

    Radio257539$18(Radio257539 radio2) {
        radio = radio2;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
