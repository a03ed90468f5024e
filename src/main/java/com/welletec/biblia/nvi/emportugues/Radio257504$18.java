/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257504$18 implements Runnable {
    final Radio257504 radio;

    Radio257504$18(Radio257504 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
