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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, com.welletec.biblia.nvi.emportugues.R.string.unable_to_get_track_info, 1).show();
    }
}
