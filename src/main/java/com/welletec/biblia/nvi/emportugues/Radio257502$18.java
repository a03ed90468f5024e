/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message on the radio
 * screen.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257502$18 implements Runnable {
    Radio257502$18(Radio257502 radio257502) {
        this.radio = radio257502;
    }

    final Radio257502 radio;

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
