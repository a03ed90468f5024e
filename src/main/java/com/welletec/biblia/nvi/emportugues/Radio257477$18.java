package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257477$18 implements Runnable {
    final Radio257477 radio;

    Radio257477$18(Radio257477 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is dropped first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
