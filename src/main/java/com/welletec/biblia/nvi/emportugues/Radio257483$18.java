/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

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
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
