/*
 * On a failed track-info request, removes the waiting dialog from the activity and shows a long
 * toast saying the track info could not be fetched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    TrackInfoFailedRunnable(Radio257531 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Dialog 3 is shown while track info is requested
        activity.removeDialog(3);
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private final Radio257531 activity;
}
