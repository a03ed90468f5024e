package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure toast.
 */
final class Radio257483$18
implements Runnable
{
    final Radio257483 radio;
    
    Radio257483$18(final Radio257483 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
