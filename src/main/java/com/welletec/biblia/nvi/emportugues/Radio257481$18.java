/*
 * A runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257481$18 implements Runnable {

    final Radio257481 radio;

    Radio257481$18(Radio257481 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
radio.removeDialog(3);
Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
