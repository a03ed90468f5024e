package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257545$18 implements Runnable
{
    final Radio257545 this$0;
    
    Radio257545$18(final Radio257545 radio257545) {
        this.this$0 = radio257545;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
