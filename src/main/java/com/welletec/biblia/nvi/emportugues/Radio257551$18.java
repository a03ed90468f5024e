/*
 * Runnable that ends a track-info lookup with a failure message shown as a long toast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257551$18 implements Runnable {
    final Radio257551 activity;
    
    Radio257551$18(Radio257551 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the message appears.
        activity.removeDialog(3);
        // Unlike the other track-info handlers, this leaves trackInfoTask and gettingTrackInfo
        // unchanged.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
