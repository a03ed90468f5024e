/*
 * Reports a failed track-info lookup to the user, with the radio object as the toast's Context,
 * and leaves the stored track-info fields and the in-flight request fields untouched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257545$18 implements Runnable
{
    final Radio257545 radio;
    
    Radio257545$18(final Radio257545 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Removes dialog 3 and shows a long toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
