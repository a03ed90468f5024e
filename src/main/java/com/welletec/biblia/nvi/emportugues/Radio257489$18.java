/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257489$18 implements Runnable {
    final Radio257489 radio;

    Radio257489$18(Radio257489 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
