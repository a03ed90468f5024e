/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving track-info fields unchanged.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257505$18 implements Runnable {

	final Radio257505 radio;

	Radio257505$18(Radio257505 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
