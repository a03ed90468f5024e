/*
 * Used when a track-info lookup fails. run takes down the loading dialog and tells the user with a
 * long unable_to_get_track_info toast, and opens no info dialog.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in its place.
 */
final class Radio257537_UnableToGetTrackInfoRunnable implements Runnable {
    private final Radio257537 radio;

    Radio257537_UnableToGetTrackInfoRunnable(Radio257537 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
