/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257547$18 implements Runnable {
    final Radio257547 radio;
    
    Radio257547$18(Radio257547 radio257547) {
        radio = radio257547;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
    }
}
