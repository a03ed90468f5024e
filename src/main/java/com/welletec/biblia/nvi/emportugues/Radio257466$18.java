package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257466$18 implements Runnable {
    final Radio257466 this$0;

    Radio257466$18(Radio257466 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A flag of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
