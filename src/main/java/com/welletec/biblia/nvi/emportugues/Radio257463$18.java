/*
 * Removes the dialog with id 3 from the given Radio257463 and shows a long toast, using the radio
 * as its Context, saying the track info could not be got.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257463$18 implements Runnable {
        final Radio257463 radio;

        Radio257463$18(Radio257463 radio) {
            this.radio = radio;
        }
        
        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
