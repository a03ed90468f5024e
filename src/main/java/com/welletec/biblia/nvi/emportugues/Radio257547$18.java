package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257547$18 implements Runnable {
    final Radio257547 this$0;
    
    Radio257547$18(Radio257547 radio257547) {
        this$0 = radio257547;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears, so it does not stay open after a failed
        // lookup.
        this$0.removeDialog(3);
        Toast.makeText(this$0,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
    }
}
