package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure toast.
 */
final class Radio257483$18
implements Runnable
{
    /*synthetic*/ final Radio257483 this$0;
    
    Radio257483$18(final Radio257483 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
