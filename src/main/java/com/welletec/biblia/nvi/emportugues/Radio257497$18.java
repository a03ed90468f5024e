/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257497$18 implements Runnable {
    final Radio257497 radio;

    Radio257497$18(Radio257497 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
