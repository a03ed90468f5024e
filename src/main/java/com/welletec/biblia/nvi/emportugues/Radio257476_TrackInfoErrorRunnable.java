/*
 * Closes dialog 3 on radio and shows the unable_to_get_track_info string as a long toast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257476_TrackInfoErrorRunnable implements Runnable {
    final Radio257476 radio;

    Radio257476_TrackInfoErrorRunnable(Radio257476 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
