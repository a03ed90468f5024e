/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be fetched, using
 * the radio as context.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Radio257536 radio;

	UnableToGetInfoRunnable(Radio257536 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
