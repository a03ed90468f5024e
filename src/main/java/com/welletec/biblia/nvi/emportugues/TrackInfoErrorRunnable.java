/*
 * A runnable that closes dialog id 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio257469 radio;

	TrackInfoErrorRunnable(Radio257469 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
