/*
 * Error path for Radio257529's track-info lookup, run as a Runnable against the activity.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257529_TrackInfoErrorRunnable implements Runnable {
    final Radio257529 radio;

    Radio257529_TrackInfoErrorRunnable(Radio257529 radio) {
        this.radio = radio;
	}

	@Override
    public final void run() {
        // Removes dialog 3 and shows a toast instead of opening dialog 2.
        radio.removeDialog(3);
        // The activity serves as the toast's context, shown with a long duration.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
