/*
 * Closes the waiting dialog and shows a long toast saying track info could not be retrieved.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257473$18 implements Runnable {
	final Radio257473 radio;
    Radio257473$18(Radio257473 ra) {
		radio = ra;
	}
	public final void run() {
		// 3 is the waiting dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
