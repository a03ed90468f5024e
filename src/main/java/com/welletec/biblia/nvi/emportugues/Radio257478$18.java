/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257478$18 implements Runnable {

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio257478 radio;

	Radio257478$18(Radio257478 radio) {
		this.radio = radio;
	}
}
