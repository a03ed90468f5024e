/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257509$18 implements Runnable {

    final Radio257509 radio;

    Radio257509$18(Radio257509 audioactivity) {
        radio = audioactivity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, com.welletec.biblia.nvi.emportugues.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
