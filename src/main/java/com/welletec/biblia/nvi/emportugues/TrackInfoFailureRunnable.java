/*
 * Runnable that removes dialog 3 on the given Radio257494 and shows a long toast saying track info
 * could not be fetched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	TrackInfoFailureRunnable(Radio257494 radio) {
		this.radio = radio;
	}

	final Radio257494 radio;
}
