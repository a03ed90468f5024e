/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257471$18 implements Runnable {
    final Radio257471 radio;

    Radio257471$18(Radio257471 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
