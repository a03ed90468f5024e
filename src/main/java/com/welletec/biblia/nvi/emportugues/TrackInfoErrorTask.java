/*
 * Runnable that closes dialog 3 on the radio screen and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio257535 radio;

	TrackInfoErrorTask(Radio257535 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
