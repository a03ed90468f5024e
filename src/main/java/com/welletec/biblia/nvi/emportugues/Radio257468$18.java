/*
 * Runnable that removes dialog 3 and shows a long toast from the unable_to_get_track_info string
 * resource.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257468$18 implements Runnable {
	final Radio257468 radio;

	Radio257468$18(Radio257468 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
