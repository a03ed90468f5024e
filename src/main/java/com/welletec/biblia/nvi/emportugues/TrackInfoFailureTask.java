/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched; it
 * does not touch the radio's track-info fields.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Radio257533 radio;

    TrackInfoFailureTask(Radio257533 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
