/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257491$18 implements Runnable {
    final Radio257491 radio;

    Radio257491$18(Radio257491 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
