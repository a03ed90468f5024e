/*
 * Runnable that dismisses dialog 3 and shows a long toast with the unable_to_get_track_info
 * message, using the radio as its context.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257484$18 implements Runnable {
	final Radio257484 radio;
    Radio257484$18(final Radio257484 radio) {
    	this.radio = radio;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
