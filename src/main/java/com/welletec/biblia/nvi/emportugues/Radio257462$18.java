/*
 * A runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257462$18 implements Runnable {
    final Radio257462 radio;

    Radio257462$18(Radio257462 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
