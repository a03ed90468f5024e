/*
 * Failure path for a track-info request: removes dialog 3 and shows a long toast, leaving the
 * activity's load fields untouched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257546$18 implements Runnable {
    final Radio257546 activity;

    Radio257546$18(Radio257546 radio257546) {
        this.activity = radio257546;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
