/*
 * Failure path for Radio257552: run closes its dialog 3 and shows a long toast with the
 * unable-to-get-track-info text, with the radio as context.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257552_TrackInfoErrorRunnable implements Runnable {
    final Radio257552 radio;
    
    Radio257552_TrackInfoErrorRunnable(Radio257552 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed and a long toast is shown instead of dialog 2.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
